/*
 * Larger progress widget that inflates view_project_progress into itself when constructed.
 * configuration sets the bar percentage, can resize the bar, and labels it "progress/duration", by
 * default with a size span on the progress part. changeBarWidth can also be called alone later to
 * resize the bar.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.R

class ProjectProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_project_progress, this)

    }

    // SECTION: APIs
    fun configuration(progress: Int, duration: Int, isSpannable: Boolean = true, barWidth: Int? = null) {
        // 7 of 20 gives 0.35 as a float, so the bar gets 35.
        val percentage = progress.times(1F) / duration
        findViewById<ProgressBar>(R.id.customProgressBar).progress = (percentage * 100).toInt()
        if (barWidth != null) {
            this.changeBarWidth(barWidth)
        }

        if (isSpannable) {
            // The span covers the characters from 0 to the length of the progress digits, so in
            // "12/30" only "12" gets size 15.
            findViewById<TextView>(R.id.progressLabel).text = StringUtils.getSizeSpannable("$progress/$duration", 0, progress.toString().length, 15)
        }
        else {
            findViewById<TextView>(R.id.progressLabel).text = "$progress/$duration"
        }
    }

    fun changeBarWidth(width: Int) {
        val layoutParams = findViewById<ProgressBar>(R.id.customProgressBar).layoutParams
        layoutParams.width = width
        // Assigning layoutParams back, instead of only changing them, makes the view lay itself
        // out again with the new width.
        findViewById<ProgressBar>(R.id.customProgressBar).layoutParams = layoutParams
    }
}
