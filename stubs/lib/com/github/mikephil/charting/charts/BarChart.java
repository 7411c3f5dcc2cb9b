// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

/** One bar an entry at its x index, its height in proportion to the largest value. */
public class BarChart extends Chart<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, float width, float height) {
        float slot = width / Math.max(1, getData().getXVals().size());
        float max = maxValue();
        for (int i = 0; i < getData().getDataSet().getEntries().size(); i++) {
            BarEntry e = getData().getDataSet().getEntries().get(i);
            paint.setColor(getData().getDataSet().getColor(i));
            float left = e.getXIndex() * slot + slot * 0.15f;
            canvas.drawRect(left, height - height * e.getVal() / max, left + slot * 0.7f, height, paint);
        }
    }
}
