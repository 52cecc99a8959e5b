/*
 * Shows a popup for handling one team application or invitation. The constructor builds the
 * dialog, inflates its content and fills in the team's name, rank and intro. It then starts two
 * independent network requests: one for the full team (members and projects) and one for the
 * projects the application covers. Each reply fills its own part of the shared `infoLayout`, and
 * the two can arrive in either order. The submit button sends the agree request and, on success,
 * locks itself and refreshes the user's team list. A category of "WantToJoin" selects approval
 * wording, and any other category is treated as an invitation.
 */
package co.ralderex.goalsome2.View.Team

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.TeamUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamApply
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.SingleCloseDialogView
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.nex3z.flowlayout.FlowLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * `applyProjects` is only the initial value of `mApplyProjects`; `settleApplyProjects` replaces it
 * when the fetch succeeds.
 */
class TeamHandleApplyPopupDialog(context: Context, team: Team, teamApply: TeamApply, applyProjects: List<Project>? = null) {

    private val rootView = SingleCloseDialogView(context)
    /**
     * Assigned in `initContentView` during `init`, before `configure` runs; every callback and
     * click handler finds its views through it.
     */
    private lateinit var infoLayout: View
    /**
     * Starts as the team passed in and is replaced by the server copy in `settleDetailInfo`.
     */
    private var mTeam: Team
    private var mTeamApply = teamApply
    private var mApplyProjects: List<Project>? = applyProjects
    private var mDialog: AlertDialog
    private var mContext: Context = context

    init
    {
        this.mTeam = team

        // The dialog is created before the content so the inflated view can be attached with
        // `setView` right after inflation.
        this.mDialog = AlertDialog.Builder(context).create()

        val win: Window? = this.mDialog.window
        // A transparent window background lets the custom root view's own background and shape
        // show instead of the default dialog frame.
        win?.setBackgroundDrawableResource(android.R.color.transparent)

        initContentView(context, rootView)

        this.mDialog.setView(this.rootView)

        this.rootView.closeBtn.setOnClickListener { didTapClose() }
    }

    private fun initContentView(context: Context, rootView: LinearLayout) {

        // With a non-null root, `inflate` attaches the layout to the container and returns that
        // container rather than the inflated layout. The `findViewById` lookups still work because
        // they search descendants.
        infoLayout = LayoutInflater.from(context).inflate(R.layout.dialog_team_handle_apply, rootView.findViewById(R.id.dialogContentContainer))

        configure()
    }

    private fun configure()
    {
        // These fields are filled at once from the local team, so the dialog shows something
        // before any network reply arrives.
        infoLayout.findViewById<TextView>(R.id.nameLabel).text = mTeam.name
        infoLayout.findViewById<TextView>(R.id.rankLabel).text = TeamUtils.getRankDesc(mTeam)
        infoLayout.findViewById<TextView>(R.id.descLabel).text = mTeam.introText

        // 获取小队成员和项目信息
        ApiClient.teamApiServices.getTeamInfo(mTeam.code).enqueue(object :
            Callback<ApiResult> {
            // On failure only an error is shown; the member and project loading labels keep their
            // initial state.
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(mContext, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val respResult: ApiResult? = response.body()

                if (respResult!=null && respResult.isOk())
                {
                    // The `data` payload is parsed into a `Team` that carries `userList` and
                    // `projectList`.
                    val cloudTeam = JSON.parseObject(respResult.data, Team::class.java)

                    settleDetailInfo(cloudTeam)
                }
                else
                {
                    UIHelper.showApiError(mContext, respResult)
                }

            }
        })


        // 获取申请涉及的项目信息
        ApiClient.teamApiServices.fetchApplyProjects(mTeamApply.cloudId).enqueue(object :
            Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(mContext, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val respResult: ApiResult? = response.body()

                if (respResult!=null && respResult.isOk())
                {
                    // `settleApplyProjects` accepts null and treats it like an empty list.
                    settleApplyProjects(JSON.parseArray(respResult.data, Project::class.java))
                }
                else
                {
                    UIHelper.showApiError(mContext, respResult)
                }
            }
        })


        // The button label depends on direction: approving someone's request versus accepting an
        // invitation to this team.
        if (mTeamApply.category == "WantToJoin")
            infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).text = "批准加入"
        else
            infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).text = "接受邀请"

        infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).setOnClickListener { didTapSubmit() }
    }

    private fun didTapSubmit()
    {
        // The loading indicator is shown before the request; each outcome below then shows a
        // success or error message.
        UIHelper.showLoading(mContext)

        ApiClient.teamApiServices.agreeToJoinTeam(mTeamApply.cloudId).enqueue(object :
            Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(mContext, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val respResult: ApiResult? = response.body()

                if (respResult!=null && respResult.isOk())
                {
                    if (mTeamApply.category == "WantToJoin")
                    {
                        // For a join request, the confirmation names the applicant taken from
                        // `mTeamApply.sender`.
                        UIHelper.showSuccess(mContext, "已同意" + mTeamApply.sender.username + "的入队请求")
                    }
                    else
                    {
                        UIHelper.showSuccess(mContext, "加入小队成功，请返回小队列表查看")
                    }

                    // After success, the button is relabelled and disabled, so the same
                    // application id cannot be agreed to twice from this dialog.
                    infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).text = "已同意"
                    infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).isEnabled = false

                    // The team list is reloaded so the new membership appears when the user
                    // returns to it.
                    TeamService.downloadMyTeamList(mContext, false)
                }
                else
                {
                    UIHelper.showApiError(mContext, respResult)
                }
            }
        })

    }

    /**
     * Sets the title and appends one clickable row per project to `applyInfoLayout`, below its
     * title view. For example, two projects on a "WantToJoin" apply give the title "申请加入项目:" and
     * two rows, each opening its project by `cloudId`. A null or empty list instead puts a
     * "finished or deleted" message in the title.
     */
    private fun settleApplyProjects(projects: List<Project>?)
    {
        mApplyProjects = projects

        if (mApplyProjects!=null && mApplyProjects!!.count() > 0) {

            if (mTeamApply.category == "WantToJoin")
                infoLayout.findViewById<LinearLayout>(R.id.applyInfoLayout).findViewById<TextView>(R.id.applyTitleView).text = "申请加入项目:"
            else
                infoLayout.findViewById<LinearLayout>(R.id.applyInfoLayout).findViewById<TextView>(R.id.applyTitleView).text = "受邀项目:"

            for (project in mApplyProjects!!)
            {
                val subProjectLayout = getSubProjectLayout(project)
                infoLayout.findViewById<LinearLayout>(R.id.applyInfoLayout).addView(subProjectLayout)


                subProjectLayout.setOnClickListener {
                    ProjectService.openProjectByCloudId(mContext, project.cloudId)
                }
            }
        }
        else {

            if (mTeamApply.category == "WantToJoin")
                infoLayout.findViewById<LinearLayout>(R.id.applyInfoLayout).findViewById<TextView>(R.id.applyTitleView).text = "申请加入的项目已完结或删除"
            else
                infoLayout.findViewById<LinearLayout>(R.id.applyInfoLayout).findViewById<TextView>(R.id.applyTitleView).text = "受邀的项目已完结或删除"
        }
    }

    /**
     * Clears both containers, then adds one view per user and per project. For example, three
     * users and no projects give three member views with the member label hidden, and a project
     * label reading "暂无项目". These project rows get no click handler, unlike the apply rows.
     */
    private fun settleDetailInfo(cloudTeam: Team)
    {
        mTeam = cloudTeam

        infoLayout.findViewById<FlowLayout>(R.id.memberLayout).removeAllViewsInLayout()
        infoLayout.findViewById<LinearLayout>(R.id.projectLayout).removeAllViewsInLayout()

        // 信息补全
        if (cloudTeam.userList != null && cloudTeam.userList.size > 0)
        {
            for (user in cloudTeam.userList)
            {
                val userLayout = getUserLayout(user)
                infoLayout.findViewById<FlowLayout>(R.id.memberLayout).addView(userLayout)
            }

            infoLayout.findViewById<TextView>(R.id.memberLoadingLabel).visibility = View.GONE
        }
        else
        {
            infoLayout.findViewById<TextView>(R.id.memberLoadingLabel).text = "暂无成员"
            infoLayout.findViewById<TextView>(R.id.memberLoadingLabel).visibility = View.VISIBLE
        }

        if (cloudTeam.projectList != null && cloudTeam.projectList.size > 0)
        {
            for (project in cloudTeam.projectList)
            {
                val subProjectLayout = getSubProjectLayout(project)
                infoLayout.findViewById<LinearLayout>(R.id.projectLayout).addView(subProjectLayout)
            }

            infoLayout.findViewById<TextView>(R.id.projectLoadingLabel).visibility = View.GONE
        }
        else
        {
            infoLayout.findViewById<TextView>(R.id.projectLoadingLabel).text = "暂无项目"
            infoLayout.findViewById<TextView>(R.id.projectLoadingLabel).visibility = View.VISIBLE
        }
    }

    /**
     * Posting to the view's queue runs the keyboard hide and the dismiss on the UI thread after
     * the current click event finishes.
     */
    private fun didTapClose()
    {
        infoLayout.post { UIHelper.hideKeyboard(mDialog); mDialog.dismiss() }
    }

    /**
     * Shared by the team's project list and the apply project list; it returns a configured
     * `TeamInfoProjectView` typed as `LinearLayout`.
     */
    private fun getSubProjectLayout(project: Project): LinearLayout
    {
        val subProjectInfoView = TeamInfoProjectView(this.mContext)

        subProjectInfoView.configure(project)

        return subProjectInfoView
    }

    /**
     * Builds one member tile for the `FlowLayout`; the view configures itself from the given
     * `User`.
     */
    private fun getUserLayout(user: User): LinearLayout
    {
        val userInfoView = TeamInfoUserView(this.mContext)

        userInfoView.configure(user)

        return userInfoView
    }

    /**
     * Callers must call this for anything to appear. The fetches already started in the
     * constructor, so replies may fill the layout before the dialog is shown.
     */
    fun show()
    {
        mDialog.show()
    }


}
