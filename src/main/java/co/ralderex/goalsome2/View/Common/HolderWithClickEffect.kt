/*
 * Gives a RecyclerView item view a press effect: half opacity while it is pressed or moving, and
 * full opacity on other actions, without consuming the touch.
 */
package co.ralderex.goalsome2.View.Common

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class HolderWithClickEffect (view: View) : RecyclerView.ViewHolder(view) {

    var isClickEffectEnabled = true

    init {
        itemView.setOnTouchListener({ v, event ->
            if (isClickEffectEnabled) {
                if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_BUTTON_PRESS || event.action == MotionEvent.ACTION_MOVE) {
                    v.alpha = 0.5f
                }else {
                    v.alpha = 1.0f
                }
            }
            false
        })
    }
}
