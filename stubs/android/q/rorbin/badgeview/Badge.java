// Stand-in for BadgeView (q.rorbin.badgeview): a number or text badge shown on a target view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View targetView);

    Badge setShowShadow(boolean showShadow);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setBadgeText(String badgeText);

    String getBadgeText();

    Badge setBadgeNumber(int badgeNumber);

    int getBadgeNumber();
}
