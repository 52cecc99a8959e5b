/*
 * Lets the user find a team by typing an invite code, or instead start a guided goal setup that
 * leads to team matching. currentGuideAction remembers which of the two flows is active, and
 * lastTeamOpened keeps the team from the latest code lookup. A created project arrives as a sticky
 * EventBus event and is routed by the active flow, and a finished team application leads to the
 * main page only in the code flow. On launch, a team code read from the clipboard is filled in and
 * looked up straight away.
 */
package co.ralderex.goalsome2.View.Team

import android.os.Bundle
import android.widget.EditText

import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TeamMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also acts as the listener for the team info popup, deciding whether an application may start.
 */
class TeamInviteCodeActivity : BaseActivity(), TeamInfoPopupDialog.TeamInfoPopupDialogListener {

    private enum class GuideAction {
        code,
        match
    }

    private var currentGuideAction: GuideAction? = null
    private var lastTeamOpened: Team? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_invite_code)
        disableSwipeBackGesture()

        // Listeners are attached before the clipboard check, which may submit the code
        // immediately.
        initEvents()

        //  尝试读取复制的小队信息
        TeamService.readTeamInfoFromCopyBoard(this, false)
        if (TeamService.copiedTeamCode != null) {
            findViewById<EditText>(R.id.codeInputField).setText(TeamService.copiedTeamCode)

            submitTeamCode()
        }
    }

    private fun didFinishProjectCreate(project: Project) {
        //  根据当前的流程决定跳转的页面
        val action = currentGuideAction ?: return

        // code: open the team found earlier, or search again if no team was stored; match: go to
        // matching with the new project.
        if (action == GuideAction.code) {
            //  进入小队
            val team = lastTeamOpened
            if (team != null) {
                //  打开小队信息
                PageHelper.openTeamInfo(this, team)
            } else {
                //  重新搜索一次吧
                submitTeamCode()
            }
        } else {
            //  进入小队匹配页
            PageHelper.openTeamMatch(this, project)
        }
    }

    private fun initEvents() {
        findViewById<EditText>(R.id.codeInputField).setOnEditorActionListener { _, actionId, event ->
            if (UIHelper.isReturnKeyClicked(event, actionId)) {
                //  回车键
                UIHelper.hideKeyboard(this)

                submitTeamCode()

                true

            } else {
                false

            }
        }

        findViewById<TextViewWithClickEffect>(R.id.startBtn).setOnClickListener {
            //  进入目标引导，之后进行匹配
            currentGuideAction = GuideAction.match
            PageHelper.openUserGoalGuide(this)
        }
    }

    private fun submitTeamCode() {
        // Rejects codes shorter than 5 characters, such as "abcd"; the text is not trimmed, so
        // spaces count toward the length.
        if (findViewById<EditText>(R.id.codeInputField).text == null || findViewById<EditText>(R.id.codeInputField).text.length < 5) {
            //  群码至少5位字符
            UIHelper.showError(this, "群码至少5位字符")

            return
        }

        //  搜索小队，然后显示小队信息
        UIHelper.showLoading(this)

        // The callback stores the team found so that later project creation can reopen it.
        TeamService.openTeamInfoByCode(this, findViewById<EditText>(R.id.codeInputField).text.toString(), this) { team ->
            lastTeamOpened = team
        }
        // Set as soon as the lookup is issued, whatever the lookup returns.
        currentGuideAction = GuideAction.code
    }

    override fun willStartApply(team: Team): Boolean {
        //  没有项目时不能直接申请加入
        val myProjects = ProjectService.myProjects ?: return false

        return myProjects.isNotEmpty()
    }

    override fun afterApplyPaused() {
        //  打开目标引导页
        PageHelper.openUserGoalGuide(this, lastTeamOpened)
    }

    override fun onStart() {
        super.onStart()

        // Registered only while visible, so a sticky event posted while another page was in front
        // is delivered here on return.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: ProjectMessageEvent) {
        event.createdProject?.let {
            didFinishProjectCreate(it)

            // Removing the sticky event stops it from being handled again at the next onStart.
            EventBus.getDefault().removeStickyEvent(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: TeamMessageEvent) {
        if (event.isApplyFinished) {
            // Reaches main only in the invite code flow; in the match flow this event is ignored
            // here.
            if (currentGuideAction != null && currentGuideAction == GuideAction.code) {
                //  重置判断标记
                CommonService.resetInitTag()

                //  加入完成，进入 main
                PageHelper.openMain(this)
            }
        }
    }
}
