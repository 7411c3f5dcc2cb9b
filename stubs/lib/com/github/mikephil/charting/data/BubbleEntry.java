// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.data;

/** A bubble at (xIndex, val) whose area stands for size. */
public class BubbleEntry extends Entry {
    private final float size;

    public BubbleEntry(int xIndex, float val, float size) {
        super(val, xIndex);
        this.size = size;
    }

    public float getSize() {
        return size;
    }
}
