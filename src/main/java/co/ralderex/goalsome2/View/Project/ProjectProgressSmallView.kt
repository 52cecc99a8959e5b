/*
 * Compact progress widget that inflates view_project_progress_small into itself when constructed;
 * configuration then sets the bar to progress over duration as a percentage and the label to
 * "progress/duration".
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import co.ralderex.goalsome2.R

class ProjectProgressSmallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_project_progress_small, this)

    }

    // SECTION: APIs
    fun configuration(progress: Int, duration: Int) {
        // Multiplying by 1F avoids integer division, which would give 0; 2 of 5 gives 0.4, so the
        // bar gets 40.
        val percentage = progress.times(1F) / duration
        findViewById<ProgressBar>(R.id.customProgressBar).progress = (percentage * 100).toInt()
        findViewById<TextView>(R.id.progressLabel).text = "$progress/$duration"
    }
}
