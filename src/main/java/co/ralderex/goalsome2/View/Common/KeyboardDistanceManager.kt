package co.ralderex.goalsome2.View.Common

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Keeps the focused input above the soft keyboard: while the keyboard covers the focused view,
 * the activity's content is moved up by the covered distance, and moved back when it hides.
 * One instance at a time; screens create it in onResume and release it with deInit in onPause.
 */
class KeyboardDistanceManager private constructor(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        private var instance: KeyboardDistanceManager? = null

        fun newInstance(activity: Activity): KeyboardDistanceManager {
            deInit()
            val manager = KeyboardDistanceManager(activity)
            manager.rootView.viewTreeObserver.addOnGlobalLayoutListener(manager)
            instance = manager
            return manager
        }

        fun deInit() {
            instance?.let {
                it.rootView.viewTreeObserver.removeOnGlobalLayoutListener(it)
                it.contentView.translationY = 0f
            }
            instance = null
        }
    }

    private val rootView: View = activity.window.decorView
    private val contentView: View = activity.findViewById(android.R.id.content)

    override fun onGlobalLayout() {
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        val keyboardHeight = rootView.height - visibleFrame.bottom
        val focused = activity.currentFocus

        // Less than a quarter of the window hidden means no keyboard (only system bars).
        if (focused == null || keyboardHeight <= rootView.height / 4) {
            contentView.translationY = 0f
            return
        }

        val location = IntArray(2)
        focused.getLocationOnScreen(location)
        // Measured without the current shift, so repeated layouts settle on the same distance.
        val focusedBottom = location[1] + focused.height - contentView.translationY
        val distance = focusedBottom - visibleFrame.bottom
        contentView.translationY = if (distance > 0) -distance else 0f
    }
}
