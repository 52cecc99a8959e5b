/*
 * Configures MPAndroidChart bar and line charts for project analysis and formats a spent-time
 * label. The initChart overloads apply fixed axis styling, and the configureChart overloads
 * rebuild the data on every call after clearing the chart and its limit lines. Both configureChart
 * paths build two maps from the ProjectAnalyze list: x index to date timestamp, and date string to
 * value. ProjectAnalyzeXDateFormatter, ProjectAnalyzeYFormatter and XYMarkerView read these maps,
 * so axis labels, value labels and markers all use the same lookup. configureSpentTimeSpannable
 * splits a second count into hours, minutes and seconds and shrinks the unit letters.
 */
package co.ralderex.goalsome2.View.Analyze

import android.content.Context
import android.graphics.RectF
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectAnalyze
import co.ralderex.goalsome2.R

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF

import java.util.ArrayList
import java.util.HashMap

object AnalyzeViewHelper {

    /**
     * A single RectF kept in the object and reused by the selection listener of every BarChart
     * passed to initChart, so a selection does not allocate a new rectangle.
     */
    private val onValueSelectedRectF = RectF()

    /**
     * Puts the x axis at the bottom with up to 8 labels, not forced to exactly 8. It hides the
     * left axis except for its zero line and disables the right axis, so all data is plotted
     * against the left axis.
     */
    public fun initChart(context: Context, chart: LineChart) {
        chart.description.isEnabled = false
        chart.xAxis.setDrawGridLines(false)
        chart.xAxis.setAvoidFirstLastClipping(true)
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setLabelCount(8, false)
        chart.xAxis.textColor = ContextCompat.getColor(context, R.color.berry_soda)
        chart.xAxis.axisLineColor = ContextCompat.getColor(context, android.R.color.white)
        chart.xAxis.textSize = 10f
        chart.xAxis.isGranularityEnabled = true
        chart.axisLeft.setDrawLabels(false)
        chart.axisLeft.setDrawAxisLine(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisLeft.setDrawZeroLine(true)
        chart.axisRight.isEnabled = false
    }

    /**
     * Turns off zoom on both axes and sets x granularity to 1, so labels fall only on whole day
     * indices. The left axis is pinned at 0 with its labels, line and grid hidden.
     */
    public fun initChart(context: Context, chart: BarChart) {
        chart.onChartValueSelectedListener = object : OnChartValueSelectedListener {

            override fun onValueSelected(e: Entry?, h: Highlight?) {
                if (e == null) {
                    return
                }

                val bounds = onValueSelectedRectF
                chart.getBarBounds(e as BarEntry?, bounds)
                val position =
                    chart.getPosition(e, YAxis.AxisDependency.LEFT)
                MPPointF.recycleInstance(position)
            }

            override fun onNothingSelected() {

            }
        }

        chart.setDrawBarShadow(false)
        chart.setScaleYEnabled(false)
        chart.setScaleXEnabled(false)
        chart.description.isEnabled = false
        chart.setPinchZoom(false)
        chart.setDrawGridBackground(false)

        chart.axisLeft.setDrawZeroLine(false)
        chart.axisRight.isEnabled = false

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.granularity = 1f
        xAxis.textColor = ContextCompat.getColor(context, R.color.berry_soda)
        xAxis.axisLineColor = ContextCompat.getColor(context, android.R.color.white)
        xAxis.textSize = 10f
        xAxis.setLabelCount(7)

        val leftAxis = chart.axisLeft
        leftAxis.setLabelCount(8, false)
        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        leftAxis.axisMinimum = 0f
        leftAxis.setDrawLabels(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawGridLines(false)
    }

    //yAxisOrderedDate是按日期排序好的完整数据, yDate是按日期的hashMap数据
    public fun configureChart(context: Context, analyzeDuration: Int, chart: BarChart, category: String?, allData: ArrayList<ProjectAnalyze>?) {
        // Clearing first makes repeated calls replace the previous data and limit lines rather
        // than add to them.
        chart.axisLeft.removeAllLimitLines()
        chart.clear()
        var xDate: HashMap<String, Double> = HashMap<String, Double>()
        var yDate: HashMap<String, Int> = HashMap<String, Int>()
        var dayCount: Int

        val dateUtils = DateUtils.getInstance()
        val todayTimestamp = dateUtils.getTodayZeroTimestamp()

        val firstAnalyze = allData?.firstOrNull()
        // For the ALL duration, the range reaches back to the first entry's date when that date is
        // more than 7 days before today. For example, a first date 10 days ago gives 10 + 1 = 11
        // bars, today included. Every other case shows 7 days.
        if (analyzeDuration == ProjectUtils.ANALYZE_PROJECT_DURATION_ALL) {
            // 建立y轴历史数据
            if (firstAnalyze != null && firstAnalyze.date < (todayTimestamp - 86400 * 7)) {
                dayCount = ((todayTimestamp - (firstAnalyze.date)) / 86400).toInt() + 1
            } else {
                dayCount = 7
            }
        } else {
            dayCount = 7
        }

        // Keys are Double.toString of the date. A record fills a bar only when its date exactly
        // equals one of the day-start timestamps generated below. A later record with the same
        // date overwrites an earlier one.
        if (allData != null) {
            for (item in allData) {
                yDate.put(item.date.toString(), item.value)
            }
        }

        val yAxisOrderedDate = ArrayList<BarEntry>()
        // Walks back from today. i = 0 is today and sits at x = dayCount - 1, so with 7 days,
        // today is x 6 and six days ago is x 0. Inserting at index 0 keeps the entries in
        // ascending x order. Days without a record get 0.
        for (i in 0..(dayCount - 1)) {
            var timeStamp = todayTimestamp - i * 86400
            xDate[((dayCount - 1) - i).toString()] = timeStamp
            var barData: Int = yDate[timeStamp.toString()] ?: 0
            yAxisOrderedDate.add(0, BarEntry(((dayCount - 1) - i).toFloat(), barData.toFloat()))
        }

        // A null category selects the points label. Otherwise, TOTAL_SECONDS selects the duration
        // label, and any other category selects the completion-time label.
        var set1 = if (category == null) { BarDataSet(yAxisOrderedDate, "每日获得积分") } else { if (category == ProjectUtils.ANALYZE_CATEGORY_TOTAL_SECONDS) { BarDataSet(yAxisOrderedDate, "每日打卡时长")} else { BarDataSet(yAxisOrderedDate, "打卡完成时间")}}
        set1.color = ContextCompat.getColor(context, R.color.watermelon)

        // customize the values displayed on top of the bars
        set1.setValueTextSize(10f)
        set1.setValueTextColor(ContextCompat.getColor(context, R.color.watermelon))
        set1.setHighLightColor(ContextCompat.getColor(context, R.color.watermelon))

        // custom x axis visibility
        val xValueFormatter = ProjectAnalyzeXDateFormatter(xDate)
        val yValueFormatter = ProjectAnalyzeYFormatter(category, yDate)

        val data = BarData(set1)

        // set data
        if (dayCount < 10) {
            data.setBarWidth(0.3f)
            set1.setDrawValues(true)
        } else {
            set1.setDrawValues(false)
        }

        data.setValueFormatter(yValueFormatter)

        // custom x axis visibility
        val xAxis = chart.xAxis
        xAxis.valueFormatter = xValueFormatter

        // custom marker view visibility
        val customMarkerView = XYMarkerView(context, xValueFormatter, yValueFormatter)
        customMarkerView.setChartView(chart) // For bounds control
        chart.marker = customMarkerView

        chart.data = data

        // chart.data was just assigned, so this check passes whenever the set exists. Notifying
        // both the data and the chart recomputes the bounds before the redraw.
        if (chart.data != null && chart.data.dataSetCount > 0) {
            chart.data.notifyDataChanged()
            chart.notifyDataSetChanged()
        }
        chart.invalidate()

        // 座标轴从0开始
        chart.axisLeft.axisMinimum = 0f
        chart.animateY(700)
    }

    /**
     * Plots one point per ProjectAnalyze in list order at x = index and y = value. If allData
     * fails BasicUtils.judgeNotNull, the chart is hidden. currentSelectedProject is dereferenced
     * with !! on both branches, so it must be non-null.
     */
    public fun configureChart(context: Context, currentSelectedProject: Project?, chart: LineChart, allData: ArrayList<ProjectAnalyze>?) {

        var yAxisOrderedDate = ArrayList<Entry>()
        var xDate: HashMap<String, Double> = HashMap<String, Double>()
        var yDate: HashMap<String, Int> = HashMap<String, Int>()

        // Despite their names, xMax and xMin track the largest and smallest y values. xMin starts
        // at 86400, so any value below that replaces it.
        var xMax = 0
        var xMin = 86400

        chart.clear()
        chart.axisLeft.removeAllLimitLines()

        if (BasicUtils.judgeNotNull(allData)) {

            chart.visibility = View.VISIBLE

            if (allData != null) {
                for ((index, item) in allData.withIndex()) {
                    xDate[index.toString()] = item.date
                    yDate[item.date.toString()] = item.value
                    yAxisOrderedDate.add(index, Entry(index.toFloat(), item.value.toFloat()))
                    if (xMax < item.value) { xMax = item.value }
                    if (xMin > item.value) { xMin = item.value }
                }
            }

            val set1: LineDataSet

            set1 = LineDataSet(yAxisOrderedDate, "打卡完成时间")
            set1.color = ContextCompat.getColor(context, R.color.watermelon)
            set1.setCircleColor(ContextCompat.getColor(context, R.color.watermelon))
            set1.setDrawCircleHole(false)
            set1.setValueTextColor(ContextCompat.getColor(context, R.color.watermelon))
            set1.setHighLightColor(ContextCompat.getColor(context, R.color.watermelon))
            set1.valueTextSize = 10f
            set1.circleRadius = 3f
            set1.lineWidth = 2f

            // custom x axis visibility
            val xValueFormatter = ProjectAnalyzeXDateFormatter(xDate)
            val yValueFormatter = ProjectAnalyzeYFormatter(ProjectUtils.ANALYZE_CATEGORY_TWEET_CREATED_AT, yDate)

            // create a data object with the data sets
            val data = LineData(set1)
            data.setValueFormatter(yValueFormatter)

            // set data
            if (xDate.size > 10) {
                set1.setDrawValues(false)
                set1.setHighlightEnabled(true)

                // custom marker view visibility
                val customMarkerView = XYMarkerView(context, xValueFormatter, yValueFormatter)
                customMarkerView.setChartView(chart) // For bounds control
                chart.marker = customMarkerView
            } else {
                set1.setDrawValues(true)
                set1.setHighlightEnabled(false)
            }
            chart.data = data

            // 固定X座标轴位置
            chart.setScaleYEnabled(false)
            chart.setScaleXEnabled(false)

            // custom x axis visibility
            val xAxis = chart.xAxis
            xAxis.valueFormatter = xValueFormatter

            // 处理最大最小值
            // 先拿最大值，比完成日的最慢一天打卡时间和期限本身就是一样的话，用最大的
            val deadline = currentSelectedProject!!.deadline
            // The y range is widened to include the deadline so its limit line stays in view. If
            // every value equals the maximum, xMin is reset to 12000 so the range is not flat.
            // Example: all values 30000 and deadline 20000 give xMax 30000, xMin 12000, and an
            // axis from 0 to 42000.
            if (xMax < deadline) { xMax = deadline }
            if (xMin == xMax) { xMin = 12000 }

            // Adds 12000 of padding on each side, which keeps the extreme points and the deadline
            // line away from the chart edges.
            chart.axisLeft.axisMaximum = xMax.toFloat() + 12000f
            chart.axisLeft.axisMinimum = xMin.toFloat() - 12000f

            chart.invalidate()
            chart.animateY(700)
        } else {
            chart.visibility = View.GONE
        }

        // Added on both branches. The clear() call at the start already removed any earlier limit
        // line, so calls do not stack them.
        val ll = LimitLine(currentSelectedProject!!.deadline.toFloat(), "期限:" + ProjectUtils.deadlineToString(currentSelectedProject.deadline) + " ")
        ll.lineColor = ContextCompat.getColor(context, R.color.grey)
        ll.enableDashedLine(2f, 10f, 0f)
        ll.textColor = ContextCompat.getColor(context, R.color.grey)
        ll.textSize = 10f
        chart.axisLeft.addLimitLine(ll)
    }

    /**
     * Example: 3725.0 s gives 1 hour, 2 minutes and 5 seconds and shows "1h 2m", dropping the
     * seconds. 125 s shows "2m 5s", and 42 s shows "42s". Fractional seconds are truncated.
     */
    fun configureSpentTimeSpannable(textView: TextView, totalSeconds: Double) {
        val hours = Math.floor(totalSeconds / 3600).toInt()
        val remainingMinutes = totalSeconds - hours * 3600
        val minutes = Math.floor(remainingMinutes / 60).toInt()
        val remainingSeconds = remainingMinutes - minutes * 60
        val seconds = remainingSeconds.toInt()
        val spannableString: SpannableString

        if (hours > 0) {
            spannableString = SpannableString("${hours}h ${minutes}m")

            // The first span covers the single unit letter right after the leading number, and the
            // second covers the final letter. Both are set to 10dp.
            spannableString.setSpan(
                AbsoluteSizeSpan(10, true),
                hours.toString().length,
                hours.toString().length + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                AbsoluteSizeSpan(10, true),
                spannableString.toString().length - 1,
                spannableString.toString().length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (minutes > 0) {
            spannableString = SpannableString("${minutes}m ${seconds}s")

            spannableString.setSpan(
                AbsoluteSizeSpan(10, true),
                minutes.toString().length,
                minutes.toString().length + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                AbsoluteSizeSpan(10, true),
                spannableString.toString().length - 1,
                spannableString.toString().length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            spannableString = SpannableString("${seconds}s")

            spannableString.setSpan(
                AbsoluteSizeSpan(10, true),
                spannableString.toString().length - 1,
                spannableString.toString().length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        textView.setText(spannableString)
    }
}
