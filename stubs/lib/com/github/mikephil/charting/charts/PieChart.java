// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

/** One slice an entry, its angle in proportion to the entry's share of the total. */
public class PieChart extends Chart<PieData> {
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, float width, float height) {
        float total = 0;
        for (Entry e : getData().getDataSet().getEntries()) {
            total += e.getVal();
        }
        if (total <= 0) {
            return;
        }
        float size = Math.min(width, height);
        RectF oval = new RectF((width - size) / 2, 0, (width + size) / 2, size);
        float start = -90;
        for (int i = 0; i < getData().getDataSet().getEntries().size(); i++) {
            float sweep = 360 * getData().getDataSet().getEntries().get(i).getVal() / total;
            paint.setColor(getData().getDataSet().getColor(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
