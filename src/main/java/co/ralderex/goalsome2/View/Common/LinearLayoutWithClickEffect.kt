/*
 * Gives a linear layout, and any subclass, press feedback: half opacity while a touch is down or
 * moving, full opacity on any other action.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

open class LinearLayoutWithClickEffect @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * When false, touches leave the alpha as it is.
     */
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

            // False lets the layout's own touch handling continue.
            return@setOnTouchListener false
        }
    }
}
