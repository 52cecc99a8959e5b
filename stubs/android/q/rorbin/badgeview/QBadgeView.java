// Stand-in for BadgeView's QBadgeView (q.rorbin.badgeview): bindTarget puts the target and this
// view into a FrameLayout in the target's place, and this view draws the badge (a red pill with
// the number or text) over the target at the badge gravity. Number 0 or a null text hides it, a
// negative number shows a dot, numbers above 99 show "99+".
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final Rect badgeRect = new Rect();
    private int gravity = Gravity.END | Gravity.TOP;
    private float offsetX;
    private float offsetY;
    private boolean showShadow = true;
    private String badgeText;
    private int badgeNumber;

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(px(11, TypedValue.COMPLEX_UNIT_SP));
        offsetX = offsetY = px(1, TypedValue.COMPLEX_UNIT_DIP);
    }

    private float px(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    public Badge bindTarget(View targetView) {
        ViewParent parent = targetView.getParent();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        // A target with no ViewGroup parent is left where it is and the badge is never attached,
        // so nothing shows and no error is raised; the library's QBadgeView throws an
        // IllegalStateException in that case.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(targetView);
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            group.removeView(targetView);
            FrameLayout container = new FrameLayout(getContext());
            container.addView(targetView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            group.addView(container, index, params);
        }
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes no room of its own: the container sizes to the target, then stretches this view.
        setMeasuredDimension(exact(widthMeasureSpec), exact(heightMeasureSpec));
    }

    private static int exact(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(spec) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeText == null) return;
        float textSize = textPaint.getTextSize();
        int height = badgeText.isEmpty() ? (int) (textSize / 2) : (int) (textSize * 1.4f);
        int width = Math.max(height, (int) (textPaint.measureText(badgeText) + textSize * 0.8f));
        bounds.set(0, 0, getWidth(), getHeight());
        Gravity.apply(gravity, width, height, bounds, (int) offsetX, (int) offsetY, badgeRect, getLayoutDirection());
        RectF rect = new RectF(badgeRect);
        if (showShadow) backgroundPaint.setShadowLayer(height / 8f, 0, height / 16f, 0x55000000);
        else backgroundPaint.clearShadowLayer();
        canvas.drawRoundRect(rect, height / 2f, height / 2f, backgroundPaint);
        if (!badgeText.isEmpty()) {
            float y = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(badgeText, rect.centerX(), y, textPaint);
        }
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue ? px(size, TypedValue.COMPLEX_UNIT_SP) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        // Any gravity value is stored and later handed to Gravity.apply in onDraw; the library's
        // QBadgeView accepts only its listed corner, edge and centre combinations and throws for
        // any other.
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? px(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
        this.offsetY = isDpValue ? px(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        this.badgeText = badgeText;
        invalidate();
        return this;
    }

    @Override
    public String getBadgeText() {
        return badgeText;
    }

    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        if (badgeNumber < 0) badgeText = "";
        else if (badgeNumber == 0) badgeText = null;
        else badgeText = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        invalidate();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return badgeNumber;
    }
}
