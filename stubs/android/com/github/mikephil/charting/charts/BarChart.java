// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting, a renderer): a bar chart: one bar per
// entry, data.getBarWidth() x units wide, from zero to its value; the selected bar is tinted.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {
    private final RectF mBarRect = new RectF();
    private boolean mDrawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A grey column behind each bar, over the whole height. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
        invalidate();
    }

    @Override
    protected float getXRangePadding() {
        return mData == null ? 0.5f : mData.getBarWidth() / 2f;
    }

    /** The bar's rectangle in pixels in the current layout. */
    public void getBarBounds(BarEntry e, RectF outputRect) {
        if (e == null) return;
        calculate();
        barRect(e, outputRect);
    }

    private void barRect(BarEntry e, RectF outputRect) {
        float half = getXRangePadding();
        float base = Math.max(mYMin, Math.min(0, mYMax));
        float y = e.getY() * mPhaseY;
        outputRect.set(xPx(e.getX() - half), yPx(Math.max(y, base)), xPx(e.getX() + half), yPx(Math.min(y, base)));
    }

    @Override
    protected void drawData(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                barRect(e, mBarRect);
                if (mDrawBarShadow) {
                    // The shadow is always this grey here, while the library takes it from each
                    // data set's bar shadow colour, with this grey as its default.
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(mBarRect.left, content().top, mBarRect.right, content().bottom, mPaint);
                }
                mPaint.setColor(set.getColor());
                canvas.drawRect(mBarRect, mPaint);
                if (e == mHighlightedEntry) {
                    mPaint.setColor(set.getHighLightColor());
                    // The alpha is fixed at 120 here, while the library uses the data set's
                    // highlight alpha, which defaults to 120.
                    mPaint.setAlpha(120);
                    canvas.drawRect(mBarRect, mPaint);
                }
            }
        }
    }
}
