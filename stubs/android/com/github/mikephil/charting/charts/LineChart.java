// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting, a renderer): a line chart: a line
// through the entries in list order with a circle at each; the selected entry gets cross lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase<LineData> {
    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            mPath.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // Entries are always joined by straight segments, while the library also offers
                // cubic and stepped modes through the data set's mode.
                if (i == 0) mPath.moveTo(xPx(e.getX()), yPx(e.getY() * mPhaseY));
                else mPath.lineTo(xPx(e.getX()), yPx(e.getY() * mPhaseY));
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(null);
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mPaint.setColor(set.getColor());
            canvas.drawPath(mPath, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            float radius = set.getCircleRadius() * mDensity;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xPx(e.getX());
                float y = yPx(e.getY() * mPhaseY);
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    // The hole is always white and half the radius here, which are the library's
                    // defaults, and the library lets each data set change them.
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2, mPaint);
                }
                if (e == mHighlightedEntry) {
                    mPaint.setColor(set.getHighLightColor());
                    mPaint.setStrokeWidth(mDensity);
                    canvas.drawLine(x, content().top, x, content().bottom, mPaint);
                    canvas.drawLine(content().left, y, content().right, y, mPaint);
                }
            }
        }
    }
}
