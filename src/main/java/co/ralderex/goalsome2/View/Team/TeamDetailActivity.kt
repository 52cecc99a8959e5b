/*
 * Shows one team's chat screen: a navigation bar with share and progress buttons, a reversed
 * message list, and an input view for text, images and project actions. Every part reads the team
 * from the companion property, which must be assigned before the activity starts and may be
 * replaced when a refreshed team list arrives. Messages the user produces are put into the adapter
 * at once and then submitted through TeamMessageService. EventBus events, received between onStart
 * and onStop, add messages from others and tweets. Stopping the screen marks the team's messages
 * read and, if anything was sent, asks for an early notification download.
 */
package co.ralderex.goalsome2.View.Team

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TeamMessageEvent
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TweetMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Persistent.TeamMessage
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.ChatService
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.Model.Service.TeamMessageService
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.ImageViewWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.TopNavigationBar
import co.ralderex.goalsome2.View.Common.UIHelper

import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing.model.entity.BaseMedia
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.scwang.smartrefresh.header.StoreHouseHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TeamDetailActivity : BaseActivity(), OnRefreshListener, TeamInputView.TeamInputViewListener {

    companion object {
        /**
         * Shared by every instance rather than passed in the intent; reading it before any
         * assignment throws UninitializedPropertyAccessException, first in initNavBar.
         */
        lateinit var team: Team
    }

    /**
     * Request code for the image picker started in didTapImageBtn and matched in onActivityResult.
     */
    private val REQUEST_CODE = 1024
    /**
     * Set whenever this user adds a text, image, project change or tweet message; onStop reads it
     * to decide whether to fetch notifications early. It is never set back to false.
     */
    private var isMessageSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(co.ralderex.goalsome2.R.layout.activity_team_detail)
        this.initView()
    }

    private fun initView() {
        this.initNavBar()
        this.initTableView()
        this.initInputView()
    }

    private fun initNavBar() {
        val context = this
        findViewById<TopNavigationBar>(co.ralderex.goalsome2.R.id.navigationBar)
            .setOnBarButtonClickedListener(context)
        findViewById<TopNavigationBar>(co.ralderex.goalsome2.R.id.navigationBar)
            .configureTitle(team.name)
        findViewById<TopNavigationBar>(co.ralderex.goalsome2.R.id.navigationBar)
            .showBackBtn()
        findViewById<TopNavigationBar>(co.ralderex.goalsome2.R.id.navigationBar)
            .showCompleteTextBtn()
        this.configureProjectStatus()
    }

    private fun configureProjectStatus() {
        val context = this
        // 配置「分享」和「状态」按钮
        val layout: LinearLayout = findViewById<TopNavigationBar>(co.ralderex.goalsome2.R.id.navigationBar).getCompleteActionLayout()
        layout.setPadding(
            BasicUiUtils.dip2px(context, 10f), 0, BasicUiUtils.dip2px(context, 10f), 0
        )
        // Clearing first lets this method run again after a team refresh without stacking
        // duplicate buttons.
        layout.removeAllViewsInLayout()

        val shareBtn = ImageViewWithClickEffect(context)
        val shareBtnSize = BasicUiUtils.dip2px(context, 40f)
        val shareBtnPadding = BasicUiUtils.dip2px(context, 10f)
        // The button is added before it is sized because a view only gets layoutParams once the
        // parent's addView supplies them; setting width and height earlier would hit null.
        layout.addView(shareBtn)
        shareBtn.setImageResource(R.drawable.ic_share_team)
        shareBtn.setPadding(shareBtnPadding, shareBtnPadding, shareBtnPadding, shareBtnPadding)
        shareBtn.layoutParams.width = shareBtnSize
        shareBtn.layoutParams.height = shareBtnSize
        shareBtn.setOnClickListener {
            this.didTapShareBtn()
        }

        val statusBtn = TextViewWithClickEffect(context)
        layout.addView(statusBtn)
        statusBtn.layoutParams.width = BasicUiUtils.dip2px(context, 42f)
        statusBtn.layoutParams.height = BasicUiUtils.dip2px(context, 24f)
        statusBtn.gravity = Gravity.CENTER
        statusBtn.setPadding(0, 0, 0, 0)
        statusBtn.setTextColor(ContextCompat.getColor(context, R.color.red))
        statusBtn.textSize = 12f
        statusBtn.text = team.completeProjectCount.toString() + "/" + team.todoProjectCount.toString()
        statusBtn.setBackgroundResource(R.drawable.bgr_team_detail_complete_btn)
        // Widens the tap area by 20dp beyond the small 42x24dp badge.
        UIHelper.expandTouchArea(
            statusBtn,
            BasicUiUtils.dip2px(context, 20f)
        )
        statusBtn.setOnClickListener {
            this.didTapStatusBtn()
        }
    }

    private fun didTapShareBtn() {
        val context = this

        PageHelper.openTeamShare(context)
    }

    private fun didTapStatusBtn() {
        val context = this

        PageHelper.openTeamStatusPopup(context)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        val adapter = findViewById<RecyclerView>(co.ralderex.goalsome2.R.id.recyclerView).adapter as TeamMessageAdapter
        // Pull-to-refresh asks the adapter for more messages; the callback's flag says whether
        // more remain and is forwarded to loadComplete.
        adapter.loadData({ this.loadComplete(it) })
    }

    private fun loadComplete(hasMoreData: Boolean) {
        // Pages come through the pull-down refresh, so each load ends it; a false flag puts the
        // layout into its no-more-data state.
        findViewById<SmartRefreshLayout>(co.ralderex.goalsome2.R.id.customRefreshLayout).finishRefresh()
        if (hasMoreData) {
            findViewById<SmartRefreshLayout>(co.ralderex.goalsome2.R.id.customRefreshLayout).finishLoadMore()
        } else {
            findViewById<SmartRefreshLayout>(co.ralderex.goalsome2.R.id.customRefreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    private fun initTableView() {
        val context = this

        findViewById<SmartRefreshLayout>(R.id.customRefreshLayout).setPrimaryColorsId(android.R.color.transparent)
        findViewById<SmartRefreshLayout>(R.id.customRefreshLayout).setRefreshHeader(
            StoreHouseHeader(context).initWithString("GOALSOME").setTextColor(ContextCompat.getColor(context, R.color.dark_blue)))
        findViewById<SmartRefreshLayout>(R.id.customRefreshLayout).setOnRefreshListener(context)
        // Paging is driven only by the pull-down refresh, so the footer load-more gesture is
        // turned off.
        findViewById<SmartRefreshLayout>(R.id.customRefreshLayout).setEnableLoadMore(false)

        val layoutManager = LinearLayoutManager(context)
        // Reversed so position 0 sits at the bottom; messages inserted at index 0 appear at the
        // bottom like a chat.
        layoutManager.reverseLayout = true
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        val adapter = TeamMessageAdapter(context, team)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Change animations are disabled on the next line so updating a single message redraws it
        // without the default crossfade.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        (findViewById<RecyclerView>(R.id.recyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The first load reports its hasMoreData flag the same way as pull-to-refresh.
        adapter.initData({ this.loadComplete(it) })
    }

    private fun initInputView() {
        val context = this

        findViewById<TeamInputView>(R.id.msgInputView).teamInputViewListener = context
        findViewById<TeamInputView>(R.id.msgInputView).configure(team)
    }

    override fun shouldSendText(text: String) {
        val context = this

        // Only a zero-length string is rejected; whitespace-only text still goes through.
        if (text.isEmpty()) {
            UIHelper.showError(context, "不能发送空消息")
            return
        }
        // A null image path selects the text branch of doSendMsg.
        this.doSendMsg(text, null)
    }

    private fun addMessageToListTop(message: TeamMessage) {
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as TeamMessageAdapter
        // The adapter's list may still be null if no data has loaded yet, so it is created on
        // demand.
        if (adapter.messageList == null) {
            adapter.messageList = ArrayList<TeamMessage>()
        }
        adapter.messageList!!.add(0, message)
        adapter.notifyItemInserted(0)
        // Scrolling to position 0 brings the reversed list to its bottom, where the new message
        // sits.
        findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
    }

    private fun doSendMsg(text: String?, imagePath: String?) {
        val context = this

        // The message is built and shown locally before any network work, so the list updates at
        // once.
        val message = TeamMessageService.getMessageEntity(text, imagePath, team.cloudId)
        this.addMessageToListTop(message)
        this.isMessageSent = true

        // Exactly one of text and imagePath is non-null: shouldSendText passes text and
        // onActivityResult passes an image path.
        if (text != null) {
            findViewById<TeamInputView>(R.id.msgInputView).setText("")
            TeamMessageService.doSubmitMsg(context, message)

        } else {
            UIHelper.showLoading(context, "图片上传中...")
            // If the upload yields no URL, an error is shown and the message already in the list
            // is never submitted; otherwise photoUrl is filled before submitting.
            ChatService.upload(imagePath!!, { imageUrl ->
                if (imageUrl == null) {
                    UIHelper.showError(context, "图片上传失败")
                    return@upload
                } else {
                    message.photoUrl = imageUrl
                    TeamMessageService.doSubmitMsg(context, message)
                }
            })
        }
    }

    override fun didTapImageBtn() {
        val context = this

        UIHelper.hideKeyboard(context)

        // Opens the single-image picker; the choice comes back through onActivityResult under
        // REQUEST_CODE.
        Boxing.of(BoxingConfig(BoxingConfig.Mode.SINGLE_IMG)
            .withMediaPlaceHolderRes(R.color.grey))
            .withIntent(context, BoxingActivity::class.java)
            .start(context, REQUEST_CODE)
    }

    override fun didChangeProjectStatus(project: Project, newStatus: String) {
        val context = this

        // The status-change message is shown locally first, then the project status is toggled.
        this.addMessageToListTop(TeamMessageService.getProjectMessage(project, newStatus, team.cloudId))
        this.isMessageSent = true
        // Only the "ProjectStart" status passes true to toggleProjectStatus; any other string
        // passes false.
        val isWorking = (newStatus == "ProjectStart")
        ProjectService.toggleProjectStatus(context, project, isWorking, { didDataChange, _ ->
            if (didDataChange) {
                // Today's data is refetched only when the toggle reports a change.
                ProjectService.notifyRedownloadToday()
            }
        })
    }

    override fun shouldOpenCheckView(project: Project) {
        val context = this

        PageHelper.openTweetCreate(context, project.cloudId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_CANCELED && requestCode == REQUEST_CODE) {
            val result: ArrayList<BaseMedia>? = Boxing.getResult(data)
            if (result != null && result.isNotEmpty()) {
                val media = result[0]
                this.doSendMsg(null, "file://" + media.path)
            }
        } else if (requestCode == TeamCreateActivity.REQUEST_CODE_MANAGER && resultCode == TeamCreateActivity.RESULT_DID_LEAVE_TEAM) {
            this.finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so events arrive only while the screen is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        val context = this
        EventBus.getDefault().unregister(context);

        // Runs on every stop, including leaving for the picker or share screen, so messages shown
        // here count as read each time.
        TeamMessageService.markIsReadByTeam(team.cloudId)
        if (isMessageSent) {
            NotificationService.downloadUnReadNotificationsASAP(context, 1.0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: TeamMessageEvent) {
        if (event.newMessage != null) {
            // Own messages are skipped because doSendMsg already inserted them, and other teams'
            // messages are ignored. If the sender and the current user both lack a cloudId, the
            // two nulls compare equal and the message is skipped too.
            if (event.newMessage!!.teamCloudId == team.cloudId && event.newMessage!!.sender?.cloudId != UserUtils.getCurrent()?.cloudId) {
                this.addMessageToListTop(event.newMessage!!)
            }
        } else if (event.myTeamListDownloadComplete) {
            // After the team list is downloaded again, the matching entry replaces the companion
            // team and the status badge is rebuilt with its new counts.
            val myTeamList = TeamService.myTeamList
            if (myTeamList != null) {
                for (i in myTeamList) {
                    if (i.cloudId == team.cloudId) {
                        team = i
                        this.configureProjectStatus()
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: TweetMessageEvent) {
        if (event.newTweet != null) {
            // Only tweets for projects in this team are shown; the project list is closed and the
            // tweet is stamped with the current user before being turned into a team message.
            if (TeamService.isProjectInTeam(event.newTweet!!.projectId, team.cloudId)) {
                findViewById<TeamInputView>(R.id.msgInputView).closeProjectList()
                event.newTweet!!.user = UserUtils.getCurrent();
                this.addMessageToListTop(TeamMessageService.getTweetMessage(event.newTweet!!, team.cloudId))
                this.isMessageSent = true
            }
        }
    }
}
