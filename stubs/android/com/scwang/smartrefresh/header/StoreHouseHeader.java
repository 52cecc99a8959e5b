// Stand-in for SmartRefreshLayout 1.x StoreHouseHeader (not served in an AndroidX form): draws its
// string in bold, in its text colour, while a refresh runs.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class StoreHouseHeader extends View implements RefreshHeader {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String text = "";

    public StoreHouseHeader(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(20 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF333333);
    }

    public StoreHouseHeader initWithString(String str) {
        text = str == null ? "" : str;
        requestLayout();
        invalidate();
        return this;
    }

    public StoreHouseHeader setTextColor(int color) {
        paint.setColor(color);
        invalidate();
        return this;
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (paint.getFontSpacing() + 32 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The string is drawn as plain, still bold text in one piece, unlike the library's
        // StoreHouseHeader, which draws it as line segments that animate as the header is pulled
        // and while a refresh runs.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }

    @Override
    public View getView() {
        return this;
    }
}
