// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting, a renderer): a chart with x and y axes.
// onDraw lays the data out in the content area: grid background, axes with their lines, grid lines
// and labels (from the axis formatters), limit lines, the data (subclass), value texts (from the
// data sets' formatters) and the marker at the selected entry. A tap selects the entry nearest in
// x (or clears the selection) and tells the listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float mXMin, mXMax, mYMin, mYMax;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Kept; the stand-in does not zoom. */
    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    /** Kept; the stand-in does not zoom. */
    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** Kept; the stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    /** Pixel position of an entry in the current layout. */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        // The axis argument is ignored because both y axes share one range here, while the library
        // maps each axis through its own transformer.
        if (e == null) return null;
        calculate();
        return new MPPointF(xPx(e.getX()), yPx(e.getY() * mPhaseY));
    }

    /** Room added on both sides of the data's x range, in x units. */
    protected float getXRangePadding() {
        return 0f;
    }

    protected abstract void drawData(Canvas canvas);

    protected RectF content() {
        return mViewPortHandler.getContentRect();
    }

    protected float xPx(float x) {
        return content().left + (x - mXMin) / (mXMax - mXMin) * content().width();
    }

    protected float yPx(float y) {
        return content().bottom - (y - mYMin) / (mYMax - mYMin) * content().height();
    }

    /** Value ranges (with the axis's fixed minimum/maximum) and the content area. */
    protected void calculate() {
        boolean empty = mData == null || mData.getEntryCount() == 0;
        float pad = getXRangePadding();
        mXMin = empty ? 0 : mData.getXMin() - pad;
        mXMax = empty ? 1 : mData.getXMax() + pad;
        if (mXMax <= mXMin) {
            mXMin -= 0.5f;
            mXMax += 0.5f;
        }
        float dataMin = empty ? 0 : mData.getYMin();
        float dataMax = empty ? 1 : mData.getYMax();
        float space = Math.max(dataMax - dataMin, Math.abs(dataMax)) * 0.1f;
        // Only the left axis's fixed minimum and maximum shape the range, and the right axis
        // follows it; the library gives the right axis its own range from the data sets that
        // depend on it.
        mYMin = Float.isNaN(mAxisLeft.getAxisMinimum()) ? dataMin - space : mAxisLeft.getAxisMinimum();
        mYMax = Float.isNaN(mAxisLeft.getAxisMaximum()) ? dataMax + space : mAxisLeft.getAxisMaximum();
        if (mYMax <= mYMin) mYMax = mYMin + 1;

        float edge = 10 * mDensity;
        mTextPaint.setTextSize(mXAxis.getTextSize() * mDensity);
        float xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? mTextPaint.getFontSpacing() : 0;
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        content().set(edge + labelWidth(mAxisLeft), edge + (bottom ? 0 : xLabels),
                getWidth() - edge - labelWidth(mAxisRight), getHeight() - edge - (bottom ? xLabels : 0));
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled() || axis.getPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) return 0;
        mTextPaint.setTextSize(axis.getTextSize() * mDensity);
        float width = 0;
        for (float v : labelValues(axis, mYMin, mYMax)) {
            width = Math.max(width, mTextPaint.measureText(axis.getValueFormatter().getFormattedValue(v, axis)));
        }
        return width + 4 * mDensity;
    }

    /** The values an axis labels between min and max: labelCount steps, rounded, at least the granularity. */
    protected float[] labelValues(AxisBase axis, float min, float max) {
        int count = axis.getLabelCount();
        float range = max - min;
        if (axis.isForceLabelsEnabled()) {
            float[] values = new float[count];
            for (int i = 0; i < count; i++) values[i] = min + i * range / (count - 1);
            return values;
        }
        double interval = range / count;
        if (axis.isGranularityEnabled() && interval < axis.getGranularity()) interval = axis.getGranularity();
        double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
        interval = Math.ceil(interval / magnitude) * magnitude;
        List<Float> values = new ArrayList<Float>();
        for (double v = Math.ceil(min / interval) * interval; v <= max + interval * 1e-3 && values.size() < 100; v += interval) {
            values.add((float) v + 0f); // + 0f turns -0.0 into 0.0
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    protected static String format(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setTextSize(12 * mDensity);
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        calculate();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content(), mPaint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, mAxisLeft);
        drawYAxis(canvas, mAxisRight);
        drawLimitLines(canvas, mAxisLeft);
        drawLimitLines(canvas, mAxisRight);
        drawData(canvas);
        drawValues(canvas);
        if (mMarker != null && mHighlightedEntry != null) {
            mMarker.refreshContent(mHighlightedEntry, mHighlight);
            mMarker.draw(canvas, xPx(mHighlightedEntry.getX()), yPx(mHighlightedEntry.getY() * mPhaseY));
        }
    }

    private void prepareLine(int color) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setPathEffect(null);
        mPaint.setColor(color);
    }

    private void prepareText(AxisBase axis, Paint.Align align) {
        mTextPaint.setTextSize(axis.getTextSize() * mDensity);
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextAlign(align);
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        RectF c = content();
        float[] values = labelValues(mXAxis, mXMin, mXMax);
        if (mXAxis.isDrawGridLinesEnabled()) {
            // Grid lines are always grey and one density unit wide here, while the library takes
            // colour and width from the axis, with grey as the default colour.
            prepareLine(Color.GRAY);
            for (float v : values) canvas.drawLine(xPx(v), c.top, xPx(v), c.bottom, mPaint);
        }
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? c.bottom : c.top;
        if (mXAxis.isDrawAxisLineEnabled()) {
            prepareLine(mXAxis.getAxisLineColor());
            canvas.drawLine(c.left, lineY, c.right, lineY, mPaint);
        }
        if (!mXAxis.isDrawLabelsEnabled()) return;
        prepareText(mXAxis, Paint.Align.CENTER);
        float baseline = bottom ? lineY - mTextPaint.ascent() + 2 * mDensity : lineY - mTextPaint.descent() - 2 * mDensity;
        for (float v : values) {
            String label = mXAxis.getValueFormatter().getFormattedValue(v, mXAxis);
            float x = xPx(v);
            // Every label is clamped inside the view here, while the library moves only the first
            // and last labels.
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = mTextPaint.measureText(label) / 2;
                x = Math.max(half, Math.min(x, getWidth() - half));
            }
            canvas.drawText(label, x, baseline, mTextPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled()) return;
        RectF c = content();
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float[] values = labelValues(axis, mYMin, mYMax);
        if (axis.isDrawGridLinesEnabled()) {
            prepareLine(Color.GRAY);
            for (float v : values) canvas.drawLine(c.left, yPx(v), c.right, yPx(v), mPaint);
        }
        if (axis.isDrawZeroLineEnabled() && mYMin <= 0 && mYMax >= 0) {
            prepareLine(Color.GRAY);
            canvas.drawLine(c.left, yPx(0), c.right, yPx(0), mPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            prepareLine(axis.getAxisLineColor());
            float x = left ? c.left : c.right;
            canvas.drawLine(x, c.top, x, c.bottom, mPaint);
        }
        if (!axis.isDrawLabelsEnabled()) return;
        boolean outside = axis.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        prepareText(axis, left == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float gap = 2 * mDensity;
        float x = left ? (outside ? c.left - gap : c.left + gap) : (outside ? c.right + gap : c.right - gap);
        for (float v : values) {
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v, axis), x, yPx(v) - mTextPaint.ascent() / 2, mTextPaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        RectF c = content();
        for (LimitLine line : axis.getLimitLines()) {
            float y = yPx(line.getLimit());
            if (!line.isEnabled() || y < c.top || y > c.bottom) continue;
            prepareLine(line.getLineColor());
            mPaint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(c.left, y, c.right, y, mPaint);
            mPaint.setPathEffect(null);
            if (line.getLabel() == null) continue;
            mTextPaint.setTextSize(line.getTextSize() * mDensity);
            mTextPaint.setColor(line.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), c.right, y - mTextPaint.descent() - 2 * mDensity, mTextPaint);
        }
    }

    /**
     * Values are drawn for every entry whatever their number, while the library draws them only
     * while the entry count stays below the chart's maximum visible count, 100 by default.
     */
    private void drawValues(Canvas canvas) {
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            DataSet<? extends Entry> set = sets.get(i);
            if (!set.isDrawValuesEnabled()) continue;
            mTextPaint.setTextSize(set.getValueTextSize() * mDensity);
            mTextPaint.setColor(set.getValueTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            IValueFormatter formatter = set.getValueFormatter();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                String text = formatter != null ? formatter.getFormattedValue(e.getY(), e, i, mViewPortHandler) : format(e.getY());
                canvas.drawText(text, xPx(e.getX()), yPx(e.getY() * mPhaseY) - mTextPaint.descent() - 3 * mDensity, mTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) return false;
        // Only a lifted finger acts here, while the library's touch listener also drags, flings
        // and zooms by pinch or double tap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            selectNearest(event.getX());
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void selectNearest(float touchX) {
        calculate();
        Entry nearest = null;
        int nearestSet = -1;
        float distance = Float.MAX_VALUE;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            DataSet<? extends Entry> set = sets.get(i);
            if (!set.isHighlightEnabled()) continue;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                // Only the horizontal distance counts here, while the library compares entries
                // near the touched x by their distance to the touch point in both directions.
                float d = Math.abs(xPx(e.getX()) - touchX);
                if (d < distance) {
                    distance = d;
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        if (nearest == null || nearest == mHighlightedEntry) {
            mHighlight = null;
            mHighlightedEntry = null;
            if (mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            mHighlightedEntry = nearest;
            mHighlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            if (mSelectionListener != null) mSelectionListener.onValueSelected(nearest, mHighlight);
        }
        invalidate();
    }
}
