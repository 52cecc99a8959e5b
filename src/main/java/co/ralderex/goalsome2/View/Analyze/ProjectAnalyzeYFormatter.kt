/*
 * Formats chart point values by category: plain integers when no category is set, spent-time text
 * for TotalSeconds, and a deadline string for any other category.
 */
package co.ralderex.goalsome2.View.Analyze

import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.appUtils.TweetUtils

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler

import java.util.HashMap

class ProjectAnalyzeYFormatter(category: String?, yMap: HashMap<String, Int>) : IValueFormatter {

    var mYMap: HashMap<String, Int> = yMap
    var mCategory: String? = category

    override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {


        // Zero values get no label, so those points are left blank on the chart.
        if (value == 0f) {
            return ""
        }

        return when (mCategory) {
            null -> {
                value.toInt().toString()
            }
            ProjectUtils.ANALYZE_CATEGORY_TOTAL_SECONDS -> {
                TweetUtils.formatSpentTime(value.toDouble(), true)
            }
            else -> {
                // The fraction is cut off first, so 2.9 is passed as 2.
                ProjectUtils.deadlineToString(value.toInt())
            }
        }
    }
}
