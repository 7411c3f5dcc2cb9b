// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
