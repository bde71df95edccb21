// Stand-in for MPAndroidChart 2.x: the entries of a pie and the colours its slices take in turn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet {

    private final List<Entry> entries;
    private int[] colors = {Color.GRAY};

    /**
     * The label is dropped; MPAndroidChart keeps it.
     */
    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
