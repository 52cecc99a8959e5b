/*
 * Hosts today's project list. Inflating the layout builds a TodayProjectAdapter, wires the add and
 * summary buttons and starts an automatic refresh, whose onRefresh asks ProjectService to download
 * projects. The view listens for ProjectMessageEvent on the EventBus only while attached to a
 * window. Each event either forces another refresh or rebuilds the list from the adapter and ends
 * the refresh. After each rebuild, setupGuideView decides whether to show the start-guide button,
 * a full-screen intro popup, both or neither.
 */
package co.ralderex.goalsome2.View.Today

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow

import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.ImageButtonWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Project.TodayProjectAdapter

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_main_today.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainTodayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), OnRefreshListener, TodayProjectAdapter.OnStartProjectListener {
    init {
        // Inflation has to precede initView, because the synthetic properties addBtn, summaryBtn
        // and withStatusListView resolve to the inflated children.
        View.inflate(context, R.layout.view_main_today, this)
        initView()
    }

    override fun onStart() {

    }

    /**
     * The refresh is not finished here; finishRefresh is only called from onMessageEvent when an
     * isProjectChanged event arrives.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData()
    }

    private fun loadData() {
        ProjectService.downloadMyProjects(context)
    }

    private fun initView() {
        initListView()
        addBtn.setOnClickListener {
            PageHelper.openProjectEdit(context, null)
        }
        summaryBtn.setOnClickListener {
            PageHelper.openProjectSummaryView(context)
        }
        withStatusListView.autoRefresh()
    }

    private fun initListView() {
        val adapter = TodayProjectAdapter(context)
        adapter.onStartProjectListener = this
        // This view is passed as the refresh listener, which routes refreshes of the list into
        // onRefresh.
        withStatusListView.configureListView(adapter, this, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration lasts only while attached and is undone in onDetachedFromWindow, which also
        // drops the list's adapter.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        withStatusListView.removeAdapter()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProjectMessageEvent) {
        // shouldReloadToday wins over isProjectChanged. A projectCloudIdPaused above 0 marks that
        // project stopped in the current list before the reload, while 0 or less skips that step.
        if (event.shouldReloadToday) {
            if (event.projectCloudIdPaused > 0) {
                (withStatusListView.getAdapter() as TodayProjectAdapter).markProjectStopped(event.projectCloudIdPaused)
            }
            withStatusListView.autoRefresh()
        } else if (event.isProjectChanged) {
            (withStatusListView.getAdapter() as? TodayProjectAdapter)?.run {
                configureProjectList()
                withStatusListView.finishRefresh()
                setupGuideView()
            }
        }
    }

    //初始化第一天提示层
    private fun setupGuideView() {
        val adapter = withStatusListView.getAdapter() as TodayProjectAdapter
        // The button appears only while the try guide is unfinished and there are no today
        // projects, no tomorrow projects and no unfinished projects. Tapping it marks the guide
        // finished before opening the goal guide, so later rebuilds hide it.
        if (!UserSettingUtils.isTryGuideFinished() && (adapter.todayProjectCount() == 0) && (adapter.tomorrowProjectCount() == 0) && (ProjectService.unfinishedProjectCount() == 0)) {
            startGuideBtn.visibility = View.VISIBLE
            startGuideBtn.setOnClickListener {
                UserSettingUtils.setTryGuideFinished(true)
                PageHelper.openUserGoalGuide(context)
            }
        } else {
            startGuideBtn.visibility = View.GONE
        }
        // The popup needs an unfinished check guide and exactly one project across today and
        // tomorrow: today 1 and tomorrow 0, or today 0 and tomorrow 1, qualifies, but today 1 and
        // tomorrow 1 does not.
        if (!UserSettingUtils.isCheckGuideFinished() && ((adapter.todayProjectCount() == 1) && (adapter.tomorrowProjectCount() == 0) || ((adapter.todayProjectCount() == 0) && (adapter.tomorrowProjectCount() == 1)))) {
            val introView = TodayIntroView(context)
            val width = BasicUiUtils.getDeviceWidth(context)
            val height = BasicUiUtils.getDeviceHeight(context)
            val popWindow = PopupWindow(introView, width, height)
            // The popup spans the device size, and with clipping off it may extend past the screen
            // edges.
            popWindow.isClippingEnabled = false
            popWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0)
            introView.todayIntroViewListener = object : TodayIntroView.TodayIntroViewListener {
                // Only a tap on the intro view marks the check guide finished and closes the
                // popup.
                override fun didTapGuideView() {
                    UserSettingUtils.setCheckGuideFinished(true)
                    popWindow.dismiss()
                }
            }
            //保证layoutManager已经初始化
            postDelayed({
                // If no view is laid out at position 1, the step stays unconfigured and the
                // overlay shows no highlighted button.
                val cardView = withStatusListView.getLayoutManager() ?. findViewByPosition(1)
                cardView ?. let {
                    val checkBtn = it.findViewById<ImageButtonWithClickEffect>(R.id.checkBtn)
                    val origin = intArrayOf(checkBtn.left, checkBtn.top)
                    // getLocationOnScreen overwrites both starting values with screen coordinates,
                    // matching the popup placed at 0,0.
                    checkBtn.getLocationOnScreen(origin)
                    // The button's tag picks the icon and title the intro shows.
                    val isCheckBtn = checkBtn.tag == TodayProjectAdapter.CHECK_TAG.TAG_CHECK.value
                    introView.configureStep(origin, isCheckBtn)
                }
            }, 500)
        }
    }
}
