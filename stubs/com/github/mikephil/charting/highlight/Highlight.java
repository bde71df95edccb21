// Stand-in for MPAndroidChart 2.x: the highlight handed to a value-selection callback. Nothing is
// ever selected here, so it holds nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
