// Stand-in for the chart library MPAndroidChart 2.x, which the registry does not serve: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

/** A view that draws its data plainly, in the data set's colours, with the x labels below. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Draws at once: the stand-in does not animate. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    protected float maxValue() {
        float max = 0;
        for (Entry e : data.getDataSet().getEntries()) {
            max = Math.max(max, e.getVal());
        }
        return max <= 0 ? 1 : max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            return;
        }
        float labelHeight = 24;
        drawData(canvas, getWidth(), getHeight() - labelHeight);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(18);
        int count = Math.max(1, data.getXVals().size());
        for (int i = 0; i < data.getXVals().size(); i++) {
            canvas.drawText(data.getXVals().get(i), i * getWidth() / (float) count + 4, getHeight() - 4, paint);
        }
    }

    protected abstract void drawData(Canvas canvas, float width, float height);
}
