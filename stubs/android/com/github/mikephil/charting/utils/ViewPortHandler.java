// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting, a renderer): the chart's content
// area in pixels, inside the axis labels.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
