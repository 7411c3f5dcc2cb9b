// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class BubbleDataSet extends DataSet<BubbleEntry> {
    public BubbleDataSet(List<BubbleEntry> entries, String label) {
        super(entries, label);
    }
}
