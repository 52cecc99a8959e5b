/*
 * Applies the notch interface through the Android P display cutout API, reading the cutout from
 * the decor view's root window insets and setting the window's cutout layout mode. The two queries
 * need insets to be attached, so before that they report no notch and an empty list. Each setter
 * overwrites the mode the other one set.
 */
package ff.driven.self.notch

import android.graphics.Rect
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi

class PNotchScreenSupport : INotchScreenSupport {

    @RequiresApi(api = Build.VERSION_CODES.P)
    override fun hasNotchInScreen(window: Window): Boolean {
        window.decorView.rootWindowInsets?.run {
            displayCutout?.run {
                // Any nonzero side counts, so a top inset of 80 alone gives true.
                return safeInsetTop != 0 ||
                        safeInsetBottom != 0 ||
                        safeInsetLeft != 0 ||
                        safeInsetRight != 0
            }
        }

        return false
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    override fun getNotchSize(window: Window): List<Rect> {
        // A fresh list means callers get an empty list, never null, when the insets or the cutout
        // are missing.
        val result = ArrayList<Rect>()
        window.decorView.rootWindowInsets?.run {
            displayCutout?.run {
                result.addAll(boundingRects)
            }
        }

        return result
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    override fun setWindowLayoutAroundNotch(window: Window) {
        val layoutParams = window.attributes

        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES

        // Assigning the attributes back is what makes the window apply the new mode.
        window.attributes = layoutParams
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    override fun setWindowLayoutBlockNotch(window: Window) {
        val layoutParams = window.attributes

        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER

        window.attributes = layoutParams
    }
}
