/*
 * MainActivity hosts the four bottom-tab pages in one FrameLayout. It creates each page the first
 * time its tab is chosen, or up front for the community page, and afterwards switches pages only
 * by toggling visibility, so each page keeps its state across switches. When there is no current
 * user, onCreate opens the welcome page and stops before any layout is set. Otherwise it wires the
 * bottom bar, loads startup data and preloads the community page. Badge updates arrive as sticky
 * EventBus events, received only between onStart and onStop, and each handler removes its event
 * after use.
 */
package co.ralderex.goalsome2.View.Main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.logUtils.Logs
import co.ralderex.goalsome2.Model.Entity.MessageEvent.BadgeNotificationMessageEvent
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TeamMessageEvent
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.Model.Service.TeamMessageService
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Community.MainCommunityView
import co.ralderex.goalsome2.View.Mine.MainMineView
import co.ralderex.goalsome2.View.Progress.MainProgressView
import co.ralderex.goalsome2.View.Today.MainTodayView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(), BottomNavigationBar.OnNavigationSelectedListener {

    // MARK: - Override
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so that it applies to
        // the window and the inflated views.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        CommonService.initVersion(this)
        // Returning here skips setContentView, so none of the later findViewById-based setup runs
        // for a signed-out user.
        if (UserUtils.current == null) {
            PageHelper.openWelcome(this)
            return
        }
        setContentView(R.layout.activity_main)
        disableSwipeBackGesture()
        // The listener is attached inside initBottomNavBar before switchTab(TODAY) is called, so
        // the initial selection can reach onNavigationItemSelected.
        initBottomNavBar()
        initEvent()
        // The community page is added hidden at startup, so switching to it later only changes
        // visibility and calls onFirstTimeVisible.
        preLoadCommunityView()
    }

    // MARK: - Private Method
    private fun initEvent() {
        CommonService.initBaseInfoOfUser(this)
        TeamMessageService.refreshUnReadNotificationCount()
        NotificationService.refreshUnReadNotificationCount()
        InsuranceService.readInviterFromCopyBoard(this)

        // The version check is posted through todayView with a 5000 ms delay; if todayView is
        // still null at this point, the check is not scheduled.
        todayView?.postDelayed({
            CommonService.checkNewVersion(this)
        }, 5000)
    }

    /**
     * Back does not finish this activity; it starts the home screen in a new task, leaving this
     * task in the background.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    private var todayView: MainTodayView? = null
    private fun toTodayView() {
        if (todayView == null) {
            todayView = MainTodayView(this)
            // Each page is added to mainContentLayout only once, on its first selection; later
            // selections reuse the same instance.
            findViewById<FrameLayout>(R.id.mainContentLayout)!!.addView(todayView)
        }
        mineView?.visibility = View.GONE
        progressView?.visibility = View.GONE
        communityView?.visibility = View.GONE
        // toCommunityView, toProgressView and toMineView also dereference todayView with !!, so
        // they expect the today page to exist already, otherwise they throw NullPointerException.
        todayView!!.visibility = View.VISIBLE
        setStatusBarColor(android.R.color.white)
    }

    private var communityView: MainCommunityView? = null
    private fun preLoadCommunityView() {
        if (communityView == null) {
            communityView = MainCommunityView(this)
            findViewById<FrameLayout>(R.id.mainContentLayout)!!.addView(communityView)
            communityView?.visibility = View.GONE
        }
    }

    private fun toCommunityView() {
        preLoadCommunityView()
        // This runs on every switch to the community tab, before the page is made visible.
        communityView?.onFirstTimeVisible()
        mineView?.visibility = View.GONE
        progressView?.visibility = View.GONE
        communityView?.visibility = View.VISIBLE
        todayView!!.visibility = View.GONE
        setStatusBarColor(android.R.color.white)
    }

    private var progressView: MainProgressView? = null
    private fun toProgressView() {
        if (progressView == null) {
            progressView = MainProgressView(this)
            findViewById<FrameLayout>(R.id.mainContentLayout)!!.addView(progressView)
        }
        mineView?.visibility = View.GONE
        progressView?.visibility = View.VISIBLE
        communityView?.visibility = View.GONE
        todayView!!.visibility = View.GONE
        // The progress page uses its own status bar colour, while the other three pages use white.
        setStatusBarColor(R.color.v2_desert_storm)
        // viewDidVisible is called after the visibility change, on every switch to this tab, and
        // the same holds for the mine page.
        progressView?.viewDidVisible()
    }

    private var mineView: MainMineView? = null
    private fun toMineView() {
        if (mineView == null) {
            mineView = MainMineView(this)
            findViewById<FrameLayout>(R.id.mainContentLayout)!!.addView(mineView)
        }
        mineView?.visibility = View.VISIBLE
        progressView?.visibility = View.GONE
        communityView?.visibility = View.GONE
        todayView!!.visibility = View.GONE
        setStatusBarColor(android.R.color.white)
        mineView?.viewDidVisible()
    }

    private fun initBottomNavBar() {
        findViewById<BottomNavigationBar>(R.id.mainBottomNavigation).onNavigationSelectedListener = this
        findViewById<BottomNavigationBar>(R.id.mainBottomNavigation).switchTab(BottomNavigationBar.NAVIGATION_TAG.TODAY)
    }

    // MARK: - Override from BottomNavigationBar
    public override fun onNavigationItemSelected(tag: BottomNavigationBar.NAVIGATION_TAG) {
        // Any tag other than TODAY, PROGRESS or MINE falls through to the community page.
        when (tag) {
            BottomNavigationBar.NAVIGATION_TAG.TODAY -> toTodayView()
            BottomNavigationBar.NAVIGATION_TAG.PROGRESS -> toProgressView()
            BottomNavigationBar.NAVIGATION_TAG.MINE -> toMineView()
            else -> toCommunityView()
        }
    }

    // MARK: - Override from Event Bus
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Because the subscription is sticky, a badge event posted while the activity was stopped is
     * delivered at the next registration in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: BadgeNotificationMessageEvent) {
        try {
            // The count is read again from NotificationService, not from the event, and feeds both
            // the mine page and the bar's mine badge.
            mineView?.configure(NotificationService.getUnReadCountWithOutTeamMessage())
            findViewById<BottomNavigationBar>(R.id.mainBottomNavigation)?.configureMineBadge(NotificationService.getUnReadCountWithOutTeamMessage())
        } catch (e: Exception) {
            Logs.e(e)
        }
        // This sits outside the try, so the sticky event is removed even when the badge update
        // throws, and it is not replayed at the next registration.
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: TeamMessageEvent) {
        try {
            findViewById<BottomNavigationBar>(R.id.mainBottomNavigation).configureProgressBadge(TeamMessageService.getUnReadCountOfTeamMessage())
        } catch (e: Exception) {
            Logs.e(e)
        }
        // The team page is opened only after the progress badge is updated; a null teamCodeToOpen
        // means the event is a badge refresh only.
        if (event.teamCodeToOpen != null) {
            TeamService.openTeamInfoByCode(this, event.teamCodeToOpen!!)
        }
        EventBus.getDefault().removeStickyEvent(event)
    }
}
