/*
 * A stateless singleton that holds the app's navigation entry points: each open method either
 * starts one screen or shows one popup. Screens get an explicit Intent, and entity arguments are
 * turned into JSON strings with fastjson under fixed string keys. Popups call CommonService.shake
 * first and then show a custom view in a dialog. The team screens share one static field,
 * TeamDetailActivity.team, so openTeamDetail must run before openTeamStatusPopup or openTeamShare.
 * Several methods refuse entities whose cloudId is 0. The two startActivityForResult helpers need
 * the context to be an Activity.
 */
package co.ralderex.goalsome2.View.Common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup

import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Entity.Temporary.GSAppInfo
import co.ralderex.goalsome2.Model.Entity.Temporary.Job
import co.ralderex.goalsome2.Model.Entity.Temporary.Partition
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamApply
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Bao.BaoChooseProjectActivity
import co.ralderex.goalsome2.View.Bao.BaoHistoryActivity
import co.ralderex.goalsome2.View.Bao.BaoIntroActivity
import co.ralderex.goalsome2.View.Bao.WithdrawActivity
import co.ralderex.goalsome2.View.Discuss.DiscussCreateActivity
import co.ralderex.goalsome2.View.Discuss.DiscussDetailActivity
import co.ralderex.goalsome2.View.Insurance.InsuranceRankActivity
import co.ralderex.goalsome2.View.Insurance.JoinInsuranceActivity
import co.ralderex.goalsome2.View.Insurance.ShareInsuranceActivity
import co.ralderex.goalsome2.View.Main.MainActivity
import co.ralderex.goalsome2.View.Notification.AllNotificationActivity
import co.ralderex.goalsome2.View.Notification.ChatActivity
import co.ralderex.goalsome2.View.Notification.OtherNotificationActivity
import co.ralderex.goalsome2.View.Project.ProjectCreateActivity
import co.ralderex.goalsome2.View.Project.ProjectDetailActivity
import co.ralderex.goalsome2.View.Project.ProjectSummaryActivity
import co.ralderex.goalsome2.View.Start.DelegateActivity
import co.ralderex.goalsome2.View.Start.JobChooseActivity
import co.ralderex.goalsome2.View.Start.JobInputActivity
import co.ralderex.goalsome2.View.Start.LoginOrRegisterActivity
import co.ralderex.goalsome2.View.Start.VersionUpgradeView
import co.ralderex.goalsome2.View.Start.WelcomeActivity
import co.ralderex.goalsome2.View.Team.TeamCreateActivity
import co.ralderex.goalsome2.View.Team.TeamDetailActivity
import co.ralderex.goalsome2.View.Team.TeamDetailStatusPopupView
import co.ralderex.goalsome2.View.Team.TeamHandleApplyPopupDialog
import co.ralderex.goalsome2.View.Team.TeamInfoPopupDialog
import co.ralderex.goalsome2.View.Team.TeamInviteCodeActivity
import co.ralderex.goalsome2.View.Team.TeamInvitePopupDialog
import co.ralderex.goalsome2.View.Team.TeamMatchActivity
import co.ralderex.goalsome2.View.Team.TeamProjectManagerActivity
import co.ralderex.goalsome2.View.Team.TeamSharePopupView
import co.ralderex.goalsome2.View.Team.TeamSquareActivity
import co.ralderex.goalsome2.View.Tweet.TweetCreateActivity
import co.ralderex.goalsome2.View.Tweet.TweetDetailActivity
import co.ralderex.goalsome2.View.Tweet.TweetListActivity
import co.ralderex.goalsome2.View.User.SettingActivity
import co.ralderex.goalsome2.View.User.UserChangePasswordActivity
import co.ralderex.goalsome2.View.User.UserForgetActivity
import co.ralderex.goalsome2.View.User.UserGuideGoalActivity
import co.ralderex.goalsome2.View.User.UserGuideProjectActivity
import co.ralderex.goalsome2.View.User.UserInfoActivity
import co.ralderex.goalsome2.View.User.UserInfoEditActivity
import co.ralderex.goalsome2.View.User.UserPrincipleInputDialog

import com.alibaba.fastjson.JSON

object PageHelper {

    /**
     * Each optional argument adds its extra only when it is non-null, so with both left null the
     * intent carries no extras at all. presetName has a default, so callers that only edit may
     * leave it out.
     */
    fun openProjectEdit(context: Context, editingProject: Project?, presetName: String? = null) {
        val intent = Intent(context, ProjectCreateActivity::class.java)
        editingProject?.let { intent.putExtra("project", JSON.toJSONString(it)) }
        presetName?.let { intent.putExtra("presetName", it) }
        context.startActivity(intent)
    }

    fun openProjectDetail(context: Context, project: Project) {
        // A cloud id of 0 marks a sample entry that cannot be opened
        if (project.cloudId == 0L) {
            UIHelper.showError(context, "这可能只是一个示例项目，无法查看信息")
        } else {
            // Entities travel as fastjson strings under a plain key, so the key written here
            // ("project") must match, letter for letter, the key the target activity reads.
            val intent = Intent(context, ProjectDetailActivity::class.java)
            intent.putExtra("project", JSON.toJSONString(project))
            context.startActivity(intent)
        }
    }

    /**
     * Only the numeric cloudId is passed, not the whole project, so the intent stays small.
     */
    fun openTweetCreate(context: Context, cloudId: Long) {
        val intent = Intent(context, TweetCreateActivity::class.java)
        intent.putExtra("cloudId", cloudId)
        context.startActivity(intent)
    }

    fun openTweetDetail(context: Context, tweet: Tweet) {
        val intent = Intent(context, TweetDetailActivity::class.java)
        intent.putExtra("tweet", JSON.toJSONString(tweet))
        context.startActivity(intent)
    }

    /**
     * A null project simply leaves out the "project" extra instead of writing one for null.
     */
    fun openTweetList(context: Context, project: Project?) {
        val intent = Intent(context, TweetListActivity::class.java)
        if (project != null) {
            intent.putExtra("project", JSON.toJSONString(project))
        }
        context.startActivity(intent)
    }

    fun openDiscussDetail(context: Context, discuss: Discuss) {
        val intent = Intent(context, DiscussDetailActivity::class.java)
        intent.putExtra("discuss", JSON.toJSONString(discuss))
        context.startActivity(intent)
    }

    /**
     * Unlike openTweetList, this method writes the "partition" extra even when partition is null,
     * so the key is always present in the intent.
     */
    fun openDiscussCreate(context: Context, partition: Partition?) {
        val intent = Intent(context, DiscussCreateActivity::class.java)
        intent.putExtra("partition", JSON.toJSONString(partition))
        context.startActivity(intent)
    }

    fun openBaoChoose(context: Context) {
        val intent = Intent(context, BaoChooseProjectActivity::class.java)
        context.startActivity(intent)
    }

    fun openBaoHistory(context: Context) {
        val intent = Intent(context, BaoHistoryActivity::class.java)
        context.startActivity(intent)
    }

    fun openWelcome(context: Context) {
        val intent = Intent(context, WelcomeActivity::class.java)
        // CLEAR_TASK only takes effect together with NEW_TASK. Combined, they drop every activity
        // in the current task, so Back cannot return to earlier screens. NEW_TASK also lets a
        // non-Activity context start the screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun openLoginOrRegister(context: Context, isLogin: Boolean, job: Job?) {
        val intent = Intent(context, LoginOrRegisterActivity::class.java)
        // isLogin is always written, while job is added only when it is non-null.
        intent.putExtra("isLogin", isLogin)
        if (job != null) {
            intent.putExtra("job", JSON.toJSONString(job))
        }
        context.startActivity(intent)
    }

    fun openJobChoose(context: Context, isSetting: Boolean) {
        val intent = Intent(context, JobChooseActivity::class.java)
        // isSetting is always written, so the target always finds the key, false included.
        intent.putExtra("isSetting", isSetting)
        context.startActivity(intent)
    }

    fun openJobInput(context: Context) {
        val intent = Intent(context, JobInputActivity::class.java)
        context.startActivity(intent)
    }

    fun openSetting(context: Context) {
        val intent = Intent(context, SettingActivity::class.java)
        context.startActivity(intent)
    }

    fun openMain(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // This uses the same task reset as openWelcome, so the main screen becomes the only
        // activity left in the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun openTeamInviteCode(context: Context) {
        val intent = Intent(context, TeamInviteCodeActivity::class.java)
        // The invite-code screen also replaces the whole task, the same way as openWelcome and
        // openMain.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun openTeamMatch(context: Context, project: Project) {
        val intent = Intent(context, TeamMatchActivity::class.java)
        intent.putExtra("project", JSON.toJSONString(project))
        context.startActivity(intent)
    }

    /**
     * team defaults to null, and then the intent has no "team" extra.
     */
    fun openUserGoalGuide(context: Context, team: Team? = null) {
        val intent = Intent(context, UserGuideGoalActivity::class.java)
        if (team != null) {
            intent.putExtra("team", JSON.toJSONString(team))
        }
        context.startActivity(intent)
    }

    fun openUserInfo(context: Context, user: User) {
        // The same sample check as openProjectDetail: a user with cloudId 0 gets an error toast
        // instead of a screen.
        if (user.cloudId == 0L) {
            UIHelper.showError(context, "这可能只是一个示例用户，无法查看信息")
        } else {
            val intent = Intent(context, UserInfoActivity::class.java)
            intent.putExtra("user", JSON.toJSONString(user))
            context.startActivity(intent)
        }
    }

    fun openChatView(context: Context, receiver: User) {
        val intent = Intent(context, ChatActivity::class.java)
        // The chat partner goes under the key "receiver", not "user".
        intent.putExtra("receiver", JSON.toJSONString(receiver))
        context.startActivity(intent)
    }

    fun openOtherNotificationView(context: Context) {
        val intent = Intent(context, OtherNotificationActivity::class.java)
        context.startActivity(intent)
    }

    fun openUserInfoEdit(context: Context) {
        val intent = Intent(context, UserInfoEditActivity::class.java)
        context.startActivity(intent)
    }

    fun openPasswordChange(context: Context) {
        val intent = Intent(context, UserChangePasswordActivity::class.java)
        context.startActivity(intent)
    }

    fun openPasswordForget(context: Context) {
        val intent = Intent(context, UserForgetActivity::class.java)
        context.startActivity(intent)
    }

    fun openBaoIntro(context: Context) {
        val intent = Intent(context, BaoIntroActivity::class.java)
        context.startActivity(intent)
    }

    fun openDelegateView(context: Context) {
        val intent = Intent(context, DelegateActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * isInsurance defaults to false but is always written, so a caller that leaves it out still
     * sends an explicit false.
     */
    fun openWithdraw(context: Context, isInsurance: Boolean = false) {
        val intent = Intent(context, WithdrawActivity::class.java)
        intent.putExtra("isInsurance", isInsurance)
        context.startActivity(intent)
    }

    fun openWebBrowser(context: Context, url: String) {
        // This opens the app's own WebBrowserActivity with the address under "URL". openUrl, by
        // contrast, hands the address to an outside app.
        val intent = Intent(context, WebBrowserActivity::class.java)
        intent.putExtra("URL", url)
        context.startActivity(intent)
    }

    fun openJoinInsurance(context: Context) {
        val intent = Intent(context, JoinInsuranceActivity::class.java)
        context.startActivity(intent)
    }

    fun openShareInsurance(context: Context, imgUrl: String) {
        val intent = Intent(context, ShareInsuranceActivity::class.java)
        // The image address goes under "IMAGE_URL". Each screen uses its own key spelling, so
        // these constants must stay in step with their readers.
        intent.putExtra("IMAGE_URL", imgUrl)
        context.startActivity(intent)
    }

    fun openInsuranceRank(context: Context) {
        val intent = Intent(context, InsuranceRankActivity::class.java)
        context.startActivity(intent)
    }

    fun openUserProjectGuide(context: Context, projectName: String) {
        val intent = Intent(context, UserGuideProjectActivity::class.java)
        intent.putExtra("ProjectName", projectName)
        context.startActivity(intent)
    }

    /**
     * The listener is assigned before show(), so it is in place before the user can interact. A
     * null listener is allowed and just leaves the dialog with none.
     */
    fun openTeamInfo(context: Context, team: Team, listener: TeamInfoPopupDialog.TeamInfoPopupDialogListener? = null) {
        CommonService.shake(context)
        val dialog = TeamInfoPopupDialog(context, team)
        dialog.teamInfoPopupDialogListener = listener
        dialog.show()
    }

    /**
     * Both the team and the apply record are needed to build the dialog, which is shown right away
     * without being kept.
     */
    fun openTeamHandleApply(context: Context, team: Team, teamApply: TeamApply) {
        CommonService.shake(context)
        TeamHandleApplyPopupDialog(context, team, teamApply).show()
    }

    fun openPrincipleInputView(context: Context) {
        CommonService.shake(context)
        UserPrincipleInputDialog(context).show()
    }

    /**
     * This follows the same shake, build, attach listener and show order as openTeamInfo, but with
     * a project instead of a team.
     */
    fun openInviteToJoinMyTeam(context: Context, project: Project, listener: TeamInvitePopupDialog.TeamInvitePopupDialogListener? = null) {
        CommonService.shake(context)
        val dialog = TeamInvitePopupDialog(context, project)
        dialog.teamInvitePopupDialogListener = listener
        dialog.show()
    }

    fun openApplyToJoin(context: Context, team: Team, listener: TeamInfoPopupDialog.TeamInfoPopupDialogListener? = null) {
        // team.cloudId must be non-null, because !! throws NullPointerException otherwise. When
        // TeamService.isTeamExist reports the team, an error is shown and no dialog opens.
        // Otherwise this behaves exactly like openTeamInfo.
        if (TeamService.isTeamExist(team.cloudId!!)) {
            UIHelper.showError(context, "你已经是该小队的成员，不需要重复申请")
        } else {
            CommonService.shake(context)
            val dialog = TeamInfoPopupDialog(context, team)
            dialog.teamInfoPopupDialogListener = listener
            dialog.show()
        }
    }

    fun openTeamSquare(context: Context) {
        val intent = Intent(context, TeamSquareActivity::class.java)
        context.startActivity(intent)
    }

    fun openTeamStatusPopup(context: Context) {
        CommonService.shake(context)
        val view = TeamDetailStatusPopupView(context)
        // This reads the static team set by openTeamDetail. If openTeamDetail has not run, the
        // view gets whatever that field holds at this moment.
        view.team = TeamDetailActivity.team
        view.configureProjects()
        // The dialog is pinned to the top edge with its y offset set to 40 dp, which dip2px
        // converts to pixels for the current screen density.
        val dialog = AlertDialog.Builder(context).create()
        dialog.window?.attributes?.gravity = Gravity.TOP
        dialog.window?.attributes?.y = BasicUiUtils.dip2px(context, 40f)
        dialog.setView(view)
        // The invite callback dismisses the dialog first and then shares the same static team, so
        // the share flow does not open beneath the popup.
        view.teamDetailStatusListener = object : TeamDetailStatusPopupView.TeamDetailStatusListener {
            override fun didTapInvite() {
                dialog.dismiss()
                TeamService.shareTeam(context, TeamDetailActivity.team)
            }
        }
        dialog.show()
        // The window is sized and its dim amount set after show(), since the dialog window's
        // layout is set up when it is shown and earlier sizing would be replaced. A dim amount of
        // 0 leaves the screen behind it undarkened.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setDimAmount(0.0f)
    }

    /**
     * This also depends on TeamDetailActivity.team having been set by openTeamDetail.
     */
    fun openTeamShare(context: Context) {
        CommonService.shake(context)
        val view = TeamSharePopupView(context)
        view.initData(TeamDetailActivity.team)
        // NoPaddingDialogTheme, bottom-end gravity and a width equal to the device width after
        // show() make the share sheet span the whole screen width.
        val dialog = AlertDialog.Builder(context, R.style.NoPaddingDialogTheme).create()
        dialog.window?.attributes?.gravity = Gravity.END or Gravity.BOTTOM
        dialog.setView(view)
        dialog.show()
        dialog.window?.setLayout(BasicUiUtils.getDeviceWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun openTeamCreateView(context: Context, team: Team?) {
        // A null team gives null == 0L, which is false, so it passes the check and opens the
        // create screen with no "team" extra. Only a team with cloudId 0 is blocked.
        if (team?.cloudId == 0L) {
            UIHelper.showError(context, "这可能只是一个示例小队，无法进行管理")
        } else {
            // The cast to Activity throws ClassCastException when the context is not an Activity.
            // The result comes back to that activity's onActivityResult under
            // REQUEST_CODE_MANAGER.
            val intent = Intent(context, TeamCreateActivity::class.java)
            if (team != null) {
                intent.putExtra("team", JSON.toJSONString(team))
            }
            (context as Activity).startActivityForResult(intent, TeamCreateActivity.REQUEST_CODE_MANAGER)
        }
    }

    fun openTeamDetail(context: Context, team: Team) {
        // The team goes through a static field instead of an extra, and it is set before
        // startActivity so it is ready when the detail screen starts. Each call overwrites the
        // value left by the previous one.
        TeamDetailActivity.team = team
        val intent = Intent(context, TeamDetailActivity::class.java)
        context.startActivity(intent)
    }

    fun openTeamProjectManager(context: Context, team: Team, teamProjectList: List<Project>) {
        // The same sample guard as openTeamCreateView, but here team is non-null, so only a
        // cloudId of 0 is blocked.
        if (team.cloudId == 0L) {
            UIHelper.showError(context, "这可能只是一个示例小队，无法进行管理")
        } else {
            val intent = Intent(context, TeamProjectManagerActivity::class.java)
            intent.putExtra("team", JSON.toJSONString(team))
            // The project list is written as a JSON array under RESULT_KEY, and the same key
            // constant is used for the data the screen works on. The outcome returns to the caller
            // under TeamProjectManagerActivity.REQUEST.
            intent.putExtra(TeamProjectManagerActivity.RESULT_KEY, JSON.toJSONString(teamProjectList))
            (context as Activity).startActivityForResult(intent, TeamProjectManagerActivity.REQUEST)
        }
    }

    fun openAllNotificationView(context: Context) {
        val intent = Intent(context, AllNotificationActivity::class.java)
        context.startActivity(intent)
    }

    fun openProjectSummaryView(context: Context) {
        val intent = Intent(context, ProjectSummaryActivity::class.java)
        context.startActivity(intent)
    }

    fun openVersionUpgrade(context: Context, appInfo: GSAppInfo) {
        // setAppInfo fills the view before it is placed in the dialog, so it shows the given
        // version data as soon as it appears.
        val view = VersionUpgradeView(context)
        view.setAppInfo(appInfo)
        val dialog = AlertDialog.Builder(context).create()
        dialog.setView(view)
        dialog.show()
        // The listener is attached after show(), and both buttons only dismiss the dialog, so
        // neither button starts anything from here.
        view.versionUpgradeViewListener = object : VersionUpgradeView.VersionUpgradeViewListener {
            override fun onTapPositiveBtn() {
                dialog.dismiss()
            }

            override fun onTapNegativeBtn() {
                dialog.dismiss()
            }
        }
    }

    fun openUrl(context: Context, url: String) {
        try {
            // This is an implicit intent: the system picks any app that accepts ACTION_VIEW with
            // the BROWSABLE category for this Uri. Uri.parse does not validate the address.
            var intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = Uri.parse(url)
            context.startActivity(intent)
        } catch (e: Exception) {
            // If no activity can handle the URL, startActivity throws, and the user is told why.
            UIHelper.showError(context, "当前手机未安装浏览器")
        }
    }
}
