// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleEntry;

/** One circle an entry, at its x index and value, its radius growing with its size. */
public class BubbleChart extends Chart<BubbleData> {
    public BubbleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, float width, float height) {
        float slot = width / Math.max(1, getData().getXVals().size());
        float max = maxValue();
        float maxSize = 1;
        for (BubbleEntry e : getData().getDataSet().getEntries()) {
            maxSize = Math.max(maxSize, e.getSize());
        }
        for (int i = 0; i < getData().getDataSet().getEntries().size(); i++) {
            BubbleEntry e = getData().getDataSet().getEntries().get(i);
            paint.setColor(getData().getDataSet().getColor(i));
            float radius = slot / 2 * (float) Math.sqrt(e.getSize() / maxSize);
            canvas.drawCircle(e.getXIndex() * slot + slot / 2, height - height * e.getVal() / max * 0.9f, radius, paint);
        }
    }
}
