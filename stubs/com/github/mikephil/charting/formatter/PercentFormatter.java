// Stand-in for MPAndroidChart 2.x: the percent formatter the score cards hand to their pie data. The
// plain chart here draws no value labels, so it formats nothing.
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
