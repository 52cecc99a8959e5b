package co.ralderex.goalsome2.Model.Common.uiUtils

import android.content.Context
import android.view.View

object BasicUiUtils {

    /**
     * Rounded to the nearest pixel, e.g. 10dp at density 2.75 gives 28px.
     */
    fun dip2px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun getDeviceWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getDeviceHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * Whether a screen point (MotionEvent.rawX/rawY) lies within the view's bounds on screen.
     */
    fun isInsideView(rawX: Float, rawY: Float, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return rawX >= location[0] && rawX <= location[0] + view.width
                && rawY >= location[1] && rawY <= location[1] + view.height
    }
}
