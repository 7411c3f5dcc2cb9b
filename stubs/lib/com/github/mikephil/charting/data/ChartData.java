// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The labels of the x positions and the series drawn over them. */
public class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> xVals;
    private final T dataSet;

    public ChartData(List<String> xVals, T dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public T getDataSet() {
        return dataSet;
    }
}
