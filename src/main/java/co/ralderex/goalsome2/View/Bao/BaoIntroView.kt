/*
 * A LinearLayout that inflates view_intro_bao into itself, so the layout's children become its own
 * children.
 */
package co.ralderex.goalsome2.View.Bao

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.R

class BaoIntroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_intro_bao, this)
    }
}
