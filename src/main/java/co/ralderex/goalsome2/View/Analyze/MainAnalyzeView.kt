/*
 * A custom LinearLayout that shows a statistics page, either for all of the user's projects
 * together or for one chosen project, and draws its charts from server analysis data. Choosing a
 * scope from the category menu, or a project deletion event, sets currentSelectedProject and calls
 * toggleAnalyze. That method rebuilds which summary views and charts show, then clicks the week
 * tab, whose handler sets analyzeDuration and calls loadData. loadData fetches one or two data
 * series and hands them to AnalyzeViewHelper. EventBus events arrive only while the view is
 * attached to a window.
 */
package co.ralderex.goalsome2.View.Analyze

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Entity.MessageEvent.UserMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectAnalyze
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem

import kotlinx.android.synthetic.main.view_main_analyze.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainAnalyzeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), OnMenuItemClickListener<PowerMenuItem> {
    /**
     * Null means the all-projects scope; every label, chart and menu choice in this view branches
     * on it.
     */
    private var currentSelectedProject: Project? = null
    /**
     * These hold the last parsed series for each chart, and each is replaced only when its request
     * succeeds.
     */
    private var scoreDataList: ArrayList<ProjectAnalyze>? = null
    private var totalSecondsDataList: ArrayList<ProjectAnalyze>? = null
    private var tweetCreatedAtDataList: ArrayList<ProjectAnalyze>? = null
    /**
     * This is the period sent with every analysis request; the all and week tab handlers change
     * it, and every scope switch sets it back to week.
     */
    private var analyzeDuration = ProjectUtils.ANALYZE_PROJECT_DURATION_WEEK

    init {
        // Inflation must come first, because initView and initEvent reach the child views through
        // synthetic properties.
        LayoutInflater.from(context).inflate(R.layout.view_main_analyze, this)
        initView()
        initEvent()
    }

    override fun onItemClick(position: Int, item: PowerMenuItem?) {
        // The all-projects entry carries a null tag, so any non-Project tag selects the
        // all-projects scope.
        currentSelectedProject = if (item!!.tag is Project) item.getTag() as Project else null
        if (currentSelectedProject == null) {
            categoryLabel.text = "所有项目"
        } else {
            categoryLabel.text = currentSelectedProject!!.name
        }
        toggleAnalyze()
        projectCategoryMenu.dismiss()
    }

    private fun showLoading() {
        categoryLabel.text = "加载中.."
    }

    private fun hideLoading() {
        // The label doubles as the loading indicator, so restoring it needs the same scope check
        // as onItemClick.
        if (currentSelectedProject == null) {
            categoryLabel.text = "所有项目"
        } else {
            categoryLabel.text = currentSelectedProject!!.name
        }
    }

    /**
     * In the all-projects scope this sends one request for the score series; for a project it
     * sends two independent requests. Each callback calls hideLoading, so with two requests the
     * label comes back when the first one answers.
     */
    private fun loadData() {
        showLoading()
        if (currentSelectedProject == null) {
            //score
            ApiClient.projectApiServices.analyzeAll(analyzeDuration).enqueue(object: Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    hideLoading()
                    val result = response.body()
                    // A missing body or a non-ok result shows an error and returns, which leaves
                    // the previous list and chart as they were.
                    if (result == null || !result.isOk()) {
                        UIHelper.showError(context, "无法访问该项目")
                        return
                    }

                    // The as? cast gives null instead of throwing if the parsed list is not an
                    // ArrayList.
                    scoreDataList = JSON.parseArray(result.data, ProjectAnalyze::class.java) as? ArrayList<ProjectAnalyze>
                    AnalyzeViewHelper.configureChart(context, analyzeDuration, chartScore, null, scoreDataList)

                }

                // Transport failures show the throwable's text as the error message.
                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    hideLoading()
                    UIHelper.showError(context, t.toString())
                }
            })
        } else {
            //total seconds
            ApiClient.projectApiServices.analyzeSingle(currentSelectedProject!!.cloudId, ProjectUtils.ANALYZE_CATEGORY_TOTAL_SECONDS, analyzeDuration).enqueue(object: Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    hideLoading()
                    val result = response.body()
                    if (result == null || !result.isOk()) {
                        UIHelper.showError(context, "无法访问该项目")
                        return
                    }

                    totalSecondsDataList = JSON.parseArray(result.data, ProjectAnalyze::class.java) as? ArrayList<ProjectAnalyze>
                    AnalyzeViewHelper.configureChart(context, analyzeDuration, chartTotalSeconds, ProjectUtils.ANALYZE_CATEGORY_TOTAL_SECONDS, totalSecondsDataList)

                }

                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    hideLoading()
                    UIHelper.showError(context, t.toString())
                }
            })

            //tweet created at
            ApiClient.projectApiServices.analyzeSingle(currentSelectedProject!!.cloudId, ProjectUtils.ANALYZE_CATEGORY_TWEET_CREATED_AT, analyzeDuration).enqueue(object: Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    hideLoading()
                    val result = response.body()
                    if (result == null || !result.isOk()) {
                        UIHelper.showError(context, "无法访问该项目")
                        return
                    }

                    tweetCreatedAtDataList = JSON.parseArray(result.data, ProjectAnalyze::class.java) as? ArrayList<ProjectAnalyze>
                    // This chart uses the overload that takes the project itself rather than
                    // analyzeDuration and a category.
                    AnalyzeViewHelper.configureChart(context, currentSelectedProject, chartTweetCreated, tweetCreatedAtDataList)

                }

                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    hideLoading()
                    UIHelper.showError(context, t.toString())
                }
            })
        }
    }

    private fun initView() {
        // Each chart is set up once here; later loads only feed data into it.
        AnalyzeViewHelper.initChart(context, chartScore)
        AnalyzeViewHelper.initChart(context, chartTotalSeconds)
        AnalyzeViewHelper.initChart(context, chartTweetCreated)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and unregistering on detach keeps the bus from calling into a view
        // that is off screen.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN delivery lets the handler touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UserMessageEvent) {
        if (event.isUserInfoChanged) {
            configureMyInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProjectMessageEvent) {
        // The positive-id guard ignores events that carry no deletion, and a deletion only matters
        // when it hits the shown project. The view then falls back to the all-projects scope.
        if (event.deletedProjectId > 0L && currentSelectedProject != null && currentSelectedProject!!.cloudId == event.deletedProjectId) {
            currentSelectedProject = null
            categoryLabel.text = "所有项目"
            toggleAnalyze()
        }
    }

    private fun initEvent() {
        categoryLabel.setOnClickListener { showCategoryMenu() }
        // Both tab handlers set the period, swap which tab is highlighted and reload.
        // toggleAnalyze triggers the week handler through performClick, so these listeners must be
        // set before it runs.
        allTab.setOnClickListener{
            analyzeDuration = ProjectUtils.ANALYZE_PROJECT_DURATION_ALL
            allTab.setTextColor(ContextCompat.getColor(context, R.color.light_black))
            weekTab.setTextColor(ContextCompat.getColor(context, R.color.v2_tab_grey))
            loadData()
        }
        weekTab.setOnClickListener {
            analyzeDuration = ProjectUtils.ANALYZE_PROJECT_DURATION_WEEK
            allTab.setTextColor(ContextCompat.getColor(context, R.color.v2_tab_grey))
            weekTab.setTextColor(ContextCompat.getColor(context, R.color.light_black))
            loadData()
        }
        // The button is hidden in the all-projects scope, and this check also ignores clicks when
        // no project is selected.
        settingBtn.setOnClickListener {
            if (currentSelectedProject != null) {
                openMenu(currentSelectedProject!!)
            }
        }

        tweetCountLayout.setOnClickListener {
            // currentSelectedProject is passed as it is, so in the all-projects scope PageHelper
            // receives null.
            PageHelper.openTweetList(context, currentSelectedProject)
        }

        // This runs last so that the initial week load goes through the listeners set above.
        toggleAnalyze()
    }

    /**
     * The menu is built lazily and reused until it is nulled by toggleAnalyze, or after a
     * successful finish or re-challenge, so its items follow the project's current state.
     */
    var moreMenu: PowerMenu? = null
    private fun openMenu(project: Project) {
        if (moreMenu == null) {
            val myProjectMenuItems = ArrayList<PowerMenuItem>()

            // For example, a finished project with progress 5 and duration 7 gets continue and
            // delete. At progress 7 of 7 it gets only delete, and an unfinished project gets edit,
            // finish and delete.
            if (project.isFinished) {
                if (project.progress!! < project.duration!!) {
                    myProjectMenuItems.add(PowerMenuItem("继续挑战", false))
                }
            } else {
                myProjectMenuItems.add(PowerMenuItem("编辑项目", false))
                myProjectMenuItems.add(PowerMenuItem("完结项目", false))
            }

            myProjectMenuItems.add(PowerMenuItem("删除项目", false))
            moreMenu = UIHelper.getPowerMenu(context)
                    .addItemList(myProjectMenuItems)
                    .setOnMenuItemClickListener(object : OnMenuItemClickListener<PowerMenuItem> {
                        override fun onItemClick(i: Int, item: PowerMenuItem?) {
                            if (item == null) {
                                throw NullPointerException()
                            }
                            // Items are told apart by title, so these strings must match the ones
                            // added above exactly.
                            if (item.title == "编辑项目") {
                                PageHelper.openProjectEdit(context, project)
                            } else if (item.title == "删除项目") {
                                AlertDialog.Builder(context)
                                        .setMessage("确定删除项目及其下所有动态？")
                                        .setPositiveButton("删除") { dialogInterface: DialogInterface, i: Int ->
                                            ProjectService.delete(context, project) { }
                                        }
                                        .setNegativeButton("取消", null)
                                        .show()
                            } else if (item.title == "完结项目") {
                                AlertDialog.Builder(context)
                                        .setMessage("将项目完结不会影响其动态并且以后可以继续挑战")
                                        .setPositiveButton("完结") { dialogInterface: DialogInterface, i: Int ->
                                            ProjectService.finish(context, project) { result ->
                                                if (result) {
                                                    // Nulling the menu and flipping isFinished makes the
                                                    // next openMenu build the item set for the new
                                                    // state.
                                                    moreMenu = null
                                                    project.isFinished = true
                                                }
                                            }
                                        }
                                        .setNegativeButton("取消", null)
                                        .show()
                            } else if (item.title == "继续挑战") {
                                ProjectService.reChallenge(context, project) { result ->
                                    if (result) {
                                        moreMenu = null
                                        project.isFinished = false
                                    }
                                }
                            }

                            // The menu is dismissed after every choice; confirmations and service
                            // calls go on through their own dialogs and callbacks.
                            moreMenu!!.dismiss()
                        }

                    })
                    .build()
        }

        moreMenu!!.showAsDropDown(settingBtn)
    }

    /**
     * User totals are only shown in the all-projects scope, and nothing changes when there is no
     * current user.
     */
    private fun configureMyInfo() {
        if (currentSelectedProject == null) {
            val user = UserUtils.current?: return
            userScoreLabel.text = "" + user.score
            tweetCountLabel.text = "" + user.tweetCount
            // A null rank or -1 shows the no-rank text. Otherwise the text is "No." plus the rank,
            // and StringUtils.getSizeSpannable receives 0, 2 and 18, where the 0–2 range covers
            // the "No" prefix.
            if (user.rank == null || user.rank == -1) {
                userRankLabel.text = "暂无排名"
            } else {
                userRankLabel.text = StringUtils.getSizeSpannable("No." + user.rank!!, 0, 2, 18)
            }
        }
    }

    private fun toggleAnalyze() {
        // The project menu holds the project it was built for, so a switch builds it anew.
        moreMenu = null
        if (currentSelectedProject == null) {
            settingBtn.visibility = View.GONE
            summaryProjectLayout.visibility = View.GONE
            projectProgressLayout.visibility = View.GONE
            summaryAllLayout.visibility = View.VISIBLE
            chartTotalSeconds.visibility = View.GONE
            chartTweetCreated.visibility = View.GONE
            chartScore.visibility = View.VISIBLE
            configureMyInfo()
            // This click selects the week period and starts the load for the new scope.
            weekTab.performClick()
        } else {
            settingBtn.visibility = View.VISIBLE
            summaryAllLayout.visibility = View.GONE
            summaryProjectLayout.visibility = View.VISIBLE
            projectProgressLayout.visibility = View.VISIBLE
            chartScore.visibility = View.GONE
            // The tweet chart is always shown for a project; the seconds chart and its summary row
            // depend on isTimerEnabled.
            chartTweetCreated.visibility = View.VISIBLE
            tweetCountLabel.text = "" + currentSelectedProject!!.tweetCount
            projectScoreLabel.text = "" + currentSelectedProject!!.score

            if (currentSelectedProject!!.isTimerEnabled) {
                chartTotalSeconds.visibility = View.VISIBLE
                totalSecondsLayout.visibility = View.VISIBLE
                totalSecondsSplitView.visibility = View.VISIBLE
                // totalSeconds is force-unwrapped here, so a timer-enabled project is expected to
                // carry a value.
                AnalyzeViewHelper.configureSpentTimeSpannable(totalSecondsLabel, currentSelectedProject!!.totalSeconds!!.toDouble())
            } else {
                chartTotalSeconds.visibility = View.GONE
                totalSecondsLayout.visibility = View.GONE
                totalSecondsSplitView.visibility = View.GONE
            }

            projectMaxContinueLabel.text = "" + currentSelectedProject!!.currentContinueCheckTimes

            progressLabel.text = "" + currentSelectedProject!!.progress + "/" + currentSelectedProject!!.duration
            frequencyLabel.text = ProjectUtils.frequencyToString(currentSelectedProject!!.frequencyType, currentSelectedProject!!.frequency)

            // Multiplying by 1.0f first turns the division into float division. For example,
            // progress 3 and duration 10 give 0.3, so the bar is set to 30.
            val progress = 1.0f*currentSelectedProject!!.progress!!/currentSelectedProject!!.duration!!
            projectProgressBar.progress = (progress*100).toInt()

            projectFailureCountLabel.text = "" + currentSelectedProject!!.failureCount

            weekTab.performClick()
        }
    }

    private lateinit var projectCategoryMenu :PowerMenu

    /**
     * The menu is rebuilt on every open, so it picks up ProjectService.myProjects as it stands
     * then. It starts with the all-projects entry with a null tag, and marks the current scope as
     * selected.
     */
    private fun showCategoryMenu() {
        val projectCategories = ArrayList<PowerMenuItem>()

        if (currentSelectedProject == null) {
            projectCategories.add(PowerMenuItem("所有项目", true, null))
        } else {
            projectCategories.add(PowerMenuItem("所有项目", false, null))
        }

        if (ProjectService.myProjects != null) {
            for (project in ProjectService.myProjects!!) {
                // This compares with == (equals), so a project counts as selected when it is equal
                // to the current one, not only when it is the same instance.
                if (currentSelectedProject == project) {
                    projectCategories.add(PowerMenuItem(project.name, true, project))
                } else {
                    projectCategories.add(PowerMenuItem(project.name, false, project))
                }
            }
        }

        // projectCategoryMenu is assigned only here, which always runs before onItemClick can
        // dismiss it.
        projectCategoryMenu = UIHelper.getPowerMenu(context, false)
                .addItemList(projectCategories)
                .setOnMenuItemClickListener(this)
                .build()
        projectCategoryMenu.showAsDropDown(categoryLabel)
    }
}
