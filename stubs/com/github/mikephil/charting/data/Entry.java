// Stand-in for MPAndroidChart 2.x: one value of a data set. The x index is taken but not needed by
// the plain chart here.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;

    /**
     * MPAndroidChart's getXIndex is absent.
     */
    public Entry(float val, int xIndex) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }
}
