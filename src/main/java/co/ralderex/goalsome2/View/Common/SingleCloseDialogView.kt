/*
 * Inflates dialog_single_close into itself when built and exposes that layout's close button; the
 * class is open for subclassing.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import co.ralderex.goalsome2.R

open class SingleCloseDialogView @JvmOverloads constructor(context: Context,
                                                             attrs: AttributeSet? = null,
                                                             defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Looked up by id on every read, so the inflated layout must hold a closeBtn of this type.
     */
    val closeBtn: ImageViewWithClickEffect
        get() = findViewById(R.id.closeBtn)

    init {
        LayoutInflater.from(this.context).inflate(R.layout.dialog_single_close, this)
    }
}
