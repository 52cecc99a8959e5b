/*
 * One titled row of text for the progress screen: it inflates its layout once, and callers fill in
 * the content and, optionally, a coloured title.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import co.ralderex.goalsome2.R

class ProgressProjectItemView : LinearLayout {

    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_progress_project_item, this)
    }

    fun configureContent(content: String) {
        findViewById<TextView>(R.id.contentLabel).text = content
    }

    fun configureTitle(title: String, @ColorInt color: Int) {
        // The title label is made visible only here, so a row whose caller skips configureTitle
        // keeps the visibility set in the layout.
        findViewById<TextView>(R.id.titleLabel).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleLabel).text = title
        findViewById<TextView>(R.id.titleLabel).setTextColor(color)
    }
}
