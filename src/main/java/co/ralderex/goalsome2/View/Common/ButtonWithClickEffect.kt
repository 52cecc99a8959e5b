/*
 * Dims a button to half opacity while it is pressed or a finger moves on it, and restores full
 * opacity on any other touch action.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Button

class ButtonWithClickEffect @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Button(context, attrs, defStyleAttr) {

    init {
        setOnTouchListener({ view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN || motionEvent.action == MotionEvent.ACTION_BUTTON_PRESS || motionEvent.action == MotionEvent.ACTION_MOVE) {
                view.alpha = 0.5f
            }else {
                view.alpha = 1.0f
            }
            // Returning false leaves the event unconsumed, so normal click handling still runs.
            false
        })
    }
}
