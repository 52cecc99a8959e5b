/*
 * Dims the image button to half opacity while a touch is down or moving, and restores full opacity
 * on any other touch action, such as up or cancel.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton

class ImageButtonWithClickEffect @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageButton(context, attrs, defStyleAttr) {

    var isClickEffectEnabled = true

    init {
        this.setOnTouchListener { view, motionEvent ->
            if (isClickEffectEnabled) {
                if (motionEvent.action == MotionEvent.ACTION_DOWN || motionEvent.action == MotionEvent.ACTION_BUTTON_PRESS || motionEvent.action == MotionEvent.ACTION_MOVE) {
                    view.alpha = 0.5f
                } else {
                    view.alpha = 1.0f
                }
            }

            // Returning false leaves the event unconsumed, so the button's normal click handling
            // still runs.
            return@setOnTouchListener false
        }
    }
}
