/*
 * Dims the image view to half opacity while a touch is pressed or moving, and sets it back to full
 * opacity for every other touch action.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

class ImageViewWithClickEffect @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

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

            // The listener never consumes the event, so the view's own touch and click handling
            // still runs.
            return@setOnTouchListener false
        }
    }
}
