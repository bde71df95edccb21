// Stand-in for MPAndroidChart 2.x: a pie's one data set. The labels and the value formatter are taken
// but not drawn by the plain chart here.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.List;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueFormatter(PercentFormatter formatter) {
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
