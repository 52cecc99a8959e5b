/*
 * Builds a progress summary for the current user. Score, check-in count and rank come from
 * UserUtils, and recent tweets fetched over the network go to ProjectService, whose results decide
 * which report rows are appended to containerLayout. Rows are added in a fixed order: last week's
 * check-ins, the most-checked recent project, a project left unchecked too long, and finally a tip
 * whose wording depends on how many of those rows appeared. Tapping the tweet-count area opens the
 * tweet list.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.BaoUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProgressProjectView : LinearLayout {

    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    /**
     * Events and user info are set synchronously after inflation, but initData only starts the
     * request, so the report rows appear later, from the callback.
     */
    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_progress_project, this)
        initEvents()
        configureMyInfo()
        initData()
    }

    private fun initEvents() {
        findViewById<LinearLayoutWithClickEffect>(R.id.tweetCountLayout).setOnClickListener {
            PageHelper.openTweetList(context, null)
        }
    }

    private fun configureMyInfo() {
        val user = UserUtils.getCurrent()
        // With no current user, the three labels keep the text from the layout.
        if (user != null) {
            findViewById<TextView>(R.id.userScoreLabel).text = user.score.toLong().toString()
            findViewById<TextView>(R.id.tweetCountLabel).text = user.tweetCount.toLong().toString()
            // A rank of zero or below counts as unranked and shows a placeholder instead of a
            // number.
            if (user.rank <= 0) {
                findViewById<TextView>(R.id.userRankLabel).text = "暂无排名"
            } else {
                val spanStr = "No." + user.rank
                val rankSpan = SpannableString(spanStr)
                // Both spans cover indices 0 to 3, which is just the "No." prefix. For rank 42 the
                // text is "No.42": the prefix is drawn at 18 dp (the true flag means dip) in
                // normal style, while the digits keep the label's own size and style.
                rankSpan.setSpan(AbsoluteSizeSpan(18, true), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                rankSpan.setSpan(StyleSpan(Typeface.NORMAL), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.userRankLabel).text = rankSpan
            }
        }
    }

    private fun initData() {
        // Retrofit on Android runs these callbacks on the main thread by default, which the view
        // additions below rely on.
        ApiClient.tweetApiServices.fetchRecent().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val result = response.body()
                // A body that is missing, not ok, or without data falls to the else branch, which
                // passes the possibly null result to showApiError.
                if (result?.isOk() == true && result.data != null) {
                    val items = JSON.parseArray(result.data, Tweet::class.java)
                    // itemCount counts the report rows added and decides the tip at the end.
                    var itemCount = 0
                    // 上周打卡汇报
                    val lastWeekResult = ProjectService.getLastWeekProgress(items)
                    var lastWeekCheckCount = lastWeekResult.first
                    var lastWeekProjectCount = lastWeekResult.second
                    // The second value is used as the total in the messages and the first as the
                    // number completed; the row appears only when that total is positive.
                    if (lastWeekProjectCount > 0) {
                        // 增加一行显示 上周打卡汇报
                        val itemView = ProgressProjectItemView(context)
                        itemView.configureTitle("# 上周打卡汇报", ContextCompat.getColor(context, R.color.v2_level_blue))
                        // There are three wordings: all done, none done, or a percentage. For
                        // example, 3 of 4 gives 0.75 × 100 = 75.0, which is passed with 1 to
                        // getDoubleWithDecimalPoint.
                        if (lastWeekProjectCount == lastWeekCheckCount) {
                            itemView.configureContent("总共需打卡${lastWeekProjectCount}次, 全部完成, 恭喜你!")
                        } else if (lastWeekCheckCount == 0) {
                            itemView.configureContent("总共需打卡${lastWeekProjectCount}次, 一次也没做, 享受悠闲时光吧")
                        } else {
                            itemView.configureContent("总共需打卡${lastWeekProjectCount}次, 完成了${lastWeekCheckCount}次, 完成率${BaoUtils.getDoubleWithDecimalPoint((lastWeekCheckCount.toDouble() / lastWeekProjectCount.toDouble()) * 100.toDouble(), 1)}%")
                        }
                        findViewById<LinearLayout>(R.id.containerLayout).addView(itemView)
                        itemCount++
                    }
                    // 最近汇报
                    val recentResult = ProjectService.getRecentFocus(items)
                    val favoriteResult = recentResult.first
                    val otherThreeProjects = recentResult.second
                    var favoriteCount = favoriteResult.first
                    val favoriteProject = favoriteResult.second
                    // The recent row needs more than three check-ins on the top project (so 4 is
                    // the lowest count shown) and a non-null project.
                    if (favoriteCount > 3 && favoriteProject != null) {
                        // 将最热门的事
                        val itemView = ProgressProjectItemView(context)
                        itemView.configureTitle("# 最近", ContextCompat.getColor(context, R.color.v2_level_blue))
                        if (otherThreeProjects != null && otherThreeProjects.size > 0) {
                            // 补充专注于哪些事
                            val moreProjectText = if (otherThreeProjects.size > 1) "专注于${otherThreeProjects[0].name}与${otherThreeProjects[1].name}" else "专注于${otherThreeProjects[0].name}"
                            itemView.configureContent("${moreProjectText}, 为${favoriteProject.name}打了${favoriteCount}次卡")
                        } else {
                            itemView.configureContent("专注于自己的兴趣, 为${favoriteProject.name}打了${favoriteCount}次卡")
                        }
                        findViewById<LinearLayout>(R.id.containerLayout).addView(itemView)
                        itemCount++
                    }
                    // 太久没打卡
                    val longTimeProjectResult = ProjectService.getMyProjectOfLongTimeNoCheck()
                    val longTimeNoCheckProject = longTimeProjectResult.first
                    val longTimeNoCheckDays = longTimeProjectResult.second
                    // The row is shown only from 11 days without a check, and only when a project
                    // is present.
                    if (longTimeNoCheckDays > 10 && longTimeNoCheckProject != null) {
                        val itemView = ProgressProjectItemView(context)
                        itemView.configureTitle("# 太久没打卡", ContextCompat.getColor(context, R.color.red))
                        itemView.configureContent("已经${longTimeNoCheckDays}天没有${longTimeNoCheckProject.name}了")
                        findViewById<LinearLayout>(R.id.containerLayout).addView(itemView)
                        itemCount++
                    }
                    // 一点Tip
                    if (itemCount == 0) {
                        addTipLayout("随着狗剩的使用, 这里会出现更多有用的信息")
                    } else if (itemCount != 3 && ProjectService.unfinishedProjectCount() == 0) {
                        addTipLayout("休息是为了走更长远的路")
                    }
                } else {
                    UIHelper.showApiError(context, result)
                }
            }
        })
    }

    /**
     * Tip rows reuse the item view with a fixed "# Tips" title and are not counted in itemCount.
     */
    private fun addTipLayout(content: String) {
        val itemView = ProgressProjectItemView(context)
        itemView.configureTitle("# Tips", ContextCompat.getColor(context, R.color.v2_level_blue))
        itemView.configureContent(content)
        findViewById<LinearLayout>(R.id.containerLayout).addView(itemView)
    }
}
