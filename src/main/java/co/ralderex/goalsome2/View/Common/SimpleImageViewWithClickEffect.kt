/*
 * Dims the image to half opacity while a finger is down or moving on it. Any other touch action,
 * such as ACTION_UP or ACTION_CANCEL, restores full opacity. The listener returns false, so the
 * view's own click handling still gets every event.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView

class SimpleImageViewWithClickEffect @JvmOverloads constructor(context: Context,
                                                               attrs: AttributeSet? = null,
                                                               defStyleAttr: Int = 0) :
    SimpleDraweeView(context, attrs, defStyleAttr) {

    /**
     * Read on each touch event; while false, the alpha is left unchanged.
     */
    var isClickEffectEnabled = true

    init {
        setOnTouchListener(object: OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (isClickEffectEnabled) {
                    val action = event.action
                    if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_BUTTON_PRESS
                        || action == MotionEvent.ACTION_MOVE) {
                        v.alpha = 0.5f
                    } else {
                        v.alpha = 1.0f
                    }
                }

                return false
            }
        })
    }
}
