/*
 * Shows one project, received as JSON in the "project" intent extra: its summary figures, an
 * optional earnings amount, and two charts of per-period analysis fetched from the project API.
 * onCreate parses the extra, wires the views, installs the tab listeners and then starts loading
 * by clicking the week tab, so that order must hold. The top bar's menu button opens a PowerMenu
 * whose items depend on ownership and finish state; its actions call ProjectService or open other
 * pages. While started, the activity listens on EventBus and redraws the summary when an update
 * for the same cloudId arrives.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.BaoUtils
import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectAnalyze
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Analyze.AnalyzeViewHelper
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TopNavigationBar
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProjectDetailActivity : BaseActivity() {
    /**
     * Assigned only in onCreate from the intent extra; when the extra is absent none of the init
     * steps run and it is never assigned.
     */
    private lateinit var project: Project
    /**
     * Built on the first tap of the menu button and reused afterwards; it is reset to null after a
     * successful finish or re-challenge, so the next tap rebuilds the items for the new state.
     */
    var moreMenu: PowerMenu? = null

    /**
     * Hold the last parsed results of the two analyses in loadData; the safe cast leaves null when
     * the parsed list is not an ArrayList, and that null is passed on to the chart helper.
     */
    private var totalSecondsDataList: ArrayList<ProjectAnalyze>? = null
    private var tweetCreatedAtDataList: ArrayList<ProjectAnalyze>? = null

    /**
     * Period sent to analyzeSingle and to the bar chart: 7 while the week tab is selected, 0 for
     * the all tab.
     */
    private var analyzeDuration = ProjectUtils.ANALYZE_PROJECT_DURATION_WEEK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_detail)

        val projectStr = this.intent.getStringExtra("project")
        if (BasicUtils.judgeNotNull(projectStr)) {
            project = JSON.parseObject(projectStr, Project::class.java)

            initView()

            initEvent()

            // initEvent must run before initData, because initData triggers the first load by
            // clicking the week tab, whose listener initEvent installs.
            initData()

        } else {
            UIHelper.showError(this, "找不到该项目")
        }
    }

    /**
     * Builds the menu once and shows it under the bar's complete button. Owners always get delete;
     * an unfinished project adds edit, finish and possibly check-in, while a finished one adds
     * continue when progress is below duration. Other users get only the team invite.
     */
    override fun onComplete() {
        if (moreMenu == null) {
            val menuItems = ArrayList<PowerMenuItem>()
            if (project.userCloudId == UserUtils.current!!.cloudId) {
                if (project.isFinished) {
                    // Continuing is offered only for a project finished before reaching its
                    // duration, e.g. progress 4 of 10 but not 10 of 10.
                    if (project.progress.toInt() < project.duration) {
                        menuItems.add(PowerMenuItem("继续挑战", false))
                    }
                } else {
                    val today = DateUtils.getInstance().todayGSZeroTimestamp()
                    val shouldCheckToday = ProjectUtils.isRegularCheckTime(project, today)
                    // Adds 24*3600 = 86400 to today's zero timestamp, which is the next day when
                    // the value counts seconds.
                    val shouldCheckTomorrow = ProjectUtils.isRegularCheckTime(project, today + 24 * 3600)
                    // Starts as whether today is a check day, and also becomes true when tomorrow
                    // is a check day and either today isn't one or the period containing today is
                    // already checked. Example: today off and tomorrow on gives true, so no
                    // check-in entry.
                    var isListedByCheckTime: Boolean = shouldCheckToday

                    if (shouldCheckTomorrow) {
                        if (!shouldCheckToday || ProjectUtils.isTheDurationChecked(project, today)) {
                            isListedByCheckTime = true
                        }
                    }

                    // The check-in entry is offered only when neither today nor tomorrow is a
                    // regular check time, the timer isn't running and no seconds are pending.
                    var isListedOnTodayTab: Boolean = false
                    if (isListedByCheckTime.not() && shouldCheckTomorrow.not()) {
                        isListedOnTodayTab = project.isWorking || project.uncheckedSeconds.toInt() > 0
                    } else {
                        isListedOnTodayTab = true
                    }

                    if (isListedOnTodayTab.not()) {
                        menuItems.add(PowerMenuItem("立即打卡", false))
                    }

                    menuItems.add(PowerMenuItem("编辑项目", false))
                    menuItems.add(PowerMenuItem("完结项目", false))
                }

                menuItems.add(PowerMenuItem("删除项目", false))
            } else {
                menuItems.add(PowerMenuItem("邀请加入小队", false))
            }

            moreMenu = UIHelper.getPowerMenu(this)
                    .addItemList(menuItems).setOnMenuItemClickListener(object : OnMenuItemClickListener<PowerMenuItem> {
                override fun onItemClick(position: Int, item: PowerMenuItem) {
                    // Dispatch compares the exact titles used when building the list, so a label
                    // changed in one place must also change in the other.
                    if (item.title == "邀请加入小队") {
                        PageHelper.openInviteToJoinMyTeam(this@ProjectDetailActivity, project)
                    } else if (item.title == "编辑项目") {
                        PageHelper.openProjectEdit(this@ProjectDetailActivity, project)
                    } else if (item.title == "立即打卡") {
                        PageHelper.openTweetCreate(this@ProjectDetailActivity, project.cloudId)
                    } else if (item.title == "删除项目") {
                        AlertDialog.Builder(this@ProjectDetailActivity)
                                .setMessage("确定删除项目及其下所有动态？")
                                .setPositiveButton("删除") { dialog, which ->
                                    ProjectService.delete(this@ProjectDetailActivity, project) { isSuccess ->
                                        if (isSuccess) {
                                            // Once a confirmed delete succeeds, the page closes
                                            // because its project is gone.
                                            finish()
                                        }
                                    }
                                }
                                .setNegativeButton("取消",null)
                                .show()
                    } else if (item.title == "完结项目") {
                        AlertDialog.Builder(this@ProjectDetailActivity)
                                .setMessage("将项目完结不会影响其动态并且以后可以继续挑战")
                                .setPositiveButton("完结") { dialog, which ->
                                    ProjectService.finish(this@ProjectDetailActivity, project) { isSuccess ->
                                        if (isSuccess) {
                                            moreMenu = null
                                            // Only the local flag and the menu cache change here;
                                            // the summary labels are not redrawn.
                                            project.isFinished = true
                                        }
                                    }
                                }
                                .setNegativeButton("取消",null)
                                .show()
                    } else if (item.title == "继续挑战") {
                        ProjectService.reChallenge(this@ProjectDetailActivity, project) { isSuccess ->
                            if (isSuccess) {
                                moreMenu = null
                                project.isFinished = false
                            }
                        }
                    }
                    // Runs right after each branch starts its dialog or request, so the menu
                    // closes before any callback returns.
                    moreMenu!!.dismiss()
                }
            }).build()
        }

        moreMenu!!.showAsDropDown(findViewById<TopNavigationBar>(R.id.navigationBar).findViewById<ImageButton>(R.id.completeBtn))
    }

    private fun initView() {
        findViewById<TopNavigationBar>(R.id.navigationBar).configureTitle(project.name)
        findViewById<TopNavigationBar>(R.id.navigationBar).configureCompleteIcon(R.drawable.bgr_menu)
        // A single 11 dp value, converted to pixels, pads the menu icon on all four sides.
        val padding = BasicUiUtils.dip2px(this, 11F)
        findViewById<TopNavigationBar>(R.id.navigationBar).configureCompleteIconPadding(padding,padding,padding,padding)
        findViewById<TopNavigationBar>(R.id.navigationBar).setOnBarButtonClickedListener(this)
        findViewById<TopNavigationBar>(R.id.navigationBar).showBackBtn()
    }

    private fun initData() {
        // Time totals apply only to timer projects, so the bar chart, its divider and its summary
        // block are hidden otherwise; the chart is initialised either way.
        if (project.isTimerEnabled) {
            findViewById<BarChart>(R.id.chartTotalSeconds).visibility = View.VISIBLE
            findViewById<View>(R.id.totalSecondsSplitView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.totalSecondsLayout).visibility = View.VISIBLE
        } else {
            findViewById<BarChart>(R.id.chartTotalSeconds).visibility = View.GONE
            findViewById<View>(R.id.totalSecondsSplitView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.totalSecondsLayout).visibility = View.GONE
        }
        AnalyzeViewHelper.initChart(this, findViewById<BarChart>(R.id.chartTotalSeconds))
        AnalyzeViewHelper.initChart(this, findViewById<LineChart>(R.id.chartTweetCreated))

        configureBaseInfo(project)

        // The simulated click colours the week tab as selected, sets analyzeDuration to 7 and
        // starts the first load.
        findViewById<TextView>(R.id.weekTab).performClick()
    }

    /**
     * Takes the project as a parameter so onMessageEvent can redraw from an updated copy. When
     * isBaoEver is set, each call shows the earnings row, requests the current amount again and
     * reattaches its click handler.
     */
    private fun configureBaseInfo(project: Project) {
        findViewById<TextView>(R.id.tweetCountLabel).text = "${project.tweetCount}"
        findViewById<TextView>(R.id.projectScoreLabel).text = "${project.score}"
        AnalyzeViewHelper.configureSpentTimeSpannable(findViewById<TextView>(R.id.totalSecondsLabel), project.totalSeconds.toDouble())
        findViewById<TextView>(R.id.projectMaxContinueLabel).text = "${project.currentContinueCheckTimes}"
        findViewById<TextView>(R.id.progressLabel).text = "${project.progress}/${project.duration}"
        findViewById<TextView>(R.id.frequencyLabel).text = ProjectUtils.frequencyToString(project.frequencyType, project.frequency)
        // Progress over duration, scaled by 100 for the bar: e.g. 3 of 10 gives 0.3 and a progress
        // value of 30.
        val progressRate:Float = project.progress.toFloat() * 1.0F / project.duration.toFloat()
        findViewById<ProgressBar>(R.id.projectProgressBar).progress = (progressRate * 100).toInt()
        findViewById<TextView>(R.id.projectFailureCountLabel).text = "${project.failureCount}"

        if (project.isBaoEver) {
            findViewById<LinearLayoutWithClickEffect>(R.id.baoLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.baoLabel).visibility = View.VISIBLE

            ApiClient.projectApiServices.projectEarn(project.cloudId).enqueue(object : Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    UIHelper.showError(this@ProjectDetailActivity, "无法访问格式网络")
                }

                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    val result: ApiResult? = response.body()
                    if (result != null && result.isOk) {
                        // The amount arrives in result.data and is formatted with its flag; a null
                        // or non-ok body leaves the label as laid out.
                        findViewById<TextView>(R.id.baoLabel).text = BaoUtils.getMoneyWithFlag(result.data.toDouble(), true)
                    }
                }
            })

            findViewById<LinearLayoutWithClickEffect>(R.id.baoLayout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    didTapBao()
                }
            })
        }
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.allTab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 0 requests the whole history; the two tab colours mark which period is active.
                analyzeDuration = ProjectUtils.ANALYZE_PROJECT_DURATION_ALL
                findViewById<TextView>(R.id.allTab).setTextColor(ContextCompat.getColor(this@ProjectDetailActivity, R.color.light_black))
                findViewById<TextView>(R.id.weekTab).setTextColor(ContextCompat.getColor(this@ProjectDetailActivity, R.color.v2_tab_grey))
                loadData()
            }
        })
        findViewById<TextView>(R.id.weekTab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                analyzeDuration = ProjectUtils.ANALYZE_PROJECT_DURATION_WEEK
                findViewById<TextView>(R.id.allTab).setTextColor(ContextCompat.getColor(this@ProjectDetailActivity, R.color.v2_tab_grey))
                findViewById<TextView>(R.id.weekTab).setTextColor(ContextCompat.getColor(this@ProjectDetailActivity, R.color.light_black))
                loadData()
            }
        })

        // Tapping the tweet count opens this project's tweet list.
        findViewById<LinearLayoutWithClickEffect>(R.id.tweetCountLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PageHelper.openTweetList(this@ProjectDetailActivity, project)
            }
        })
    }

    /**
     * Starts both analyses for the current analyzeDuration in parallel, each drawing its own
     * chart. Both response handlers hide the loading indicator, so it goes away when the first
     * response arrives.
     */
    private fun loadData() {
        UIHelper.showLoading(this)
        ApiClient.projectApiServices.analyzeSingle(project.cloudId, ProjectUtils.ANALYZE_CATEGORY_TOTAL_SECONDS, analyzeDuration).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(this@ProjectDetailActivity, t.toString())
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                UIHelper.hideLoading()
                val result: ApiResult? = response.body()
                if (result != null && result.isOk) {
                    totalSecondsDataList =
                        JSON.parseArray(result.data, ProjectAnalyze::class.java) as? ArrayList<ProjectAnalyze>
                    // The bar chart is given the period, whereas the tweet line chart below is
                    // given the project instead.
                    AnalyzeViewHelper.configureChart(this@ProjectDetailActivity,
                            analyzeDuration,
                            findViewById<BarChart>(R.id.chartTotalSeconds),
                            ProjectUtils.ANALYZE_CATEGORY_TOTAL_SECONDS,
                            totalSecondsDataList)
                } else {
                    UIHelper.showError(this@ProjectDetailActivity, "无法访问该项目")
                }
            }
        })

        ApiClient.projectApiServices.analyzeSingle(project.cloudId, ProjectUtils.ANALYZE_CATEGORY_TWEET_CREATED_AT, analyzeDuration).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(this@ProjectDetailActivity, t.toString())
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                UIHelper.hideLoading()
                val result: ApiResult? = response.body()
                if (result != null && result.isOk) {
                    tweetCreatedAtDataList =
                        JSON.parseArray(result.data, ProjectAnalyze::class.java) as? ArrayList<ProjectAnalyze>
                    AnalyzeViewHelper.configureChart(this@ProjectDetailActivity,
                            project,
                            findViewById<LineChart>(R.id.chartTweetCreated),
                            tweetCreatedAtDataList)
                } else {
                    UIHelper.showError(this@ProjectDetailActivity, "无法访问该项目")
                }
            }
        })
    }

    /**
     * The owner goes to the earnings history; anyone else sees the introduction page.
     */
    private fun didTapBao() {
        if (project.userCloudId == UserUtils.current!!.cloudId) {
            PageHelper.openBaoHistory(this)
        } else {
            PageHelper.openBaoIntro(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so updates posted while the page is stopped
        // are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread because it writes to views. Updates for other projects are ignored,
     * and only the labels are redrawn: the project field used by the menu and the loaders keeps
     * its earlier values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProjectMessageEvent) {
        if (event.updatedProject != null) {
            if (event.updatedProject!!.cloudId == project.cloudId) {
                configureBaseInfo(event.updatedProject!!)
            }
        }
    }
}
