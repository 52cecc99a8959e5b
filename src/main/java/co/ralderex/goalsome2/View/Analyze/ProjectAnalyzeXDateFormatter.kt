/*
 * Labels chart x-axis positions with dates: each axis value is cut to an integer key, and the
 * seconds mapped to that key become the day shown.
 */
package co.ralderex.goalsome2.View.Analyze

import android.text.format.DateUtils

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

import java.util.HashMap

class ProjectAnalyzeXDateFormatter(xMap: HashMap<String, Double>) : IAxisValueFormatter {

    var mXMap: HashMap<String, Double> = xMap

    override fun getFormattedValue(value: Float, axis: AxisBase?): String {

        return try {
            // Map values are seconds, so key 3 mapped to 1.5e9 gives 1.5e12 milliseconds; a
            // missing key throws, and the label becomes empty.
            val mills: Long = (mXMap[value.toInt().toString()]!! * 1000).toLong()

            if (DateUtils.isToday(mills)) {
                "今天"
            } else {
                co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils.getInstance().getMonthDayByTimeInMillis(mills)
            }
        } catch (e: Exception) {
            ""
        }
    }
}
