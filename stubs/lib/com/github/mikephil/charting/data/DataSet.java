// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** The entries of one series with the colours they are drawn in, used in turn. */
public class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};

    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<T>() : entries;
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors.length == 0 ? Color.GRAY : colors[index % colors.length];
    }
}
