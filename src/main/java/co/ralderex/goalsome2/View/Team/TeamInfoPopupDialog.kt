/*
 * Shows a team's details in a dialog and then walks the user through a three-step join request:
 * info, project choice and reason. Construction builds the dialog, fills it from the passed Team
 * and fetches the full team in the background to fill the member and project lists. Each tap on
 * the submit button advances one step, chosen by currentProgress, and the last step sends the
 * request. The adapter only exists once the project step has run, so the later steps rely on that
 * order. An optional listener can stop the request before the project step.
 */
package co.ralderex.goalsome2.View.Team

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.TeamUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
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
 * Wraps an AlertDialog rather than extending it; callers set teamInfoPopupDialogListener and then
 * call show.
 */
class TeamInfoPopupDialog(
        context: Context,
        team: Team
) {

    private val rootView: SingleCloseDialogView

    private var mTeam: Team

    private var mDialog: AlertDialog

    private var mContext: Context

    /**
     * Every view lookup goes through this field, so it must be set before configure runs.
     */
    private lateinit var infoLayout: View

    /**
     * Assigned only in toProjectChooseView; toReasonInputView and doFinalSubmit read it, which is
     * safe only because currentProgress passes through the project step first.
     */
    private lateinit var adapter: TeamApplyChooseListAdapter

    /**
     * Starts at info and only moves forward; didTapSubmit uses it to pick the next action, and
     * settleDetailInfo uses it to decide whether loading labels may be shown.
     */
    private var currentProgress: Progress

    /**
     * When null, the join flow starts without asking anyone.
     */
    var teamInfoPopupDialogListener: TeamInfoPopupDialogListener? = null

    private enum class Progress {
        info, project, reason
    }

    init {
        rootView = SingleCloseDialogView(context)
        mTeam = team

        mDialog = AlertDialog.Builder(context).create()
        mContext = context
        currentProgress = Progress.info

        // Clears the window's default background so only rootView's own layout is visible.
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The content is inflated and filled before setView attaches rootView to the dialog.
        initContentView(context, rootView)
        mDialog.setView(rootView)

        rootView.closeBtn.setOnClickListener {
            didTapClose()
        }
    }

    fun show() {
        mDialog.show()
    }

    interface TeamInfoPopupDialogListener {
        /**
         * Returning false closes the dialog and then calls afterApplyPaused; the dialog stays on
         * the info step.
         */
        fun willStartApply(team: Team): Boolean
        fun afterApplyPaused()
    }

    //------------------------------------ view logic ------------------------------------
    private fun initContentView(context: Context, rootView: LinearLayout) {
        // Passing a parent makes inflate attach the layout to it and return that parent, so
        // infoLayout is the content container, and lookups still find the inflated children.
        infoLayout = LayoutInflater.from(context).inflate(
                R.layout.dialog_team_info,
                rootView.findViewById(R.id.dialogContentContainer)
        )

        configure(mTeam)
    }

    private fun configure(team: Team) {
        infoLayout.findViewById<TextView>(R.id.nameLabel).text = team.name
        infoLayout.findViewById<TextView>(R.id.rankLabel).text = TeamUtils.getRankDesc(team)
        infoLayout.findViewById<TextView>(R.id.descLabel).text = team.introText

        // The reply can arrive after the user has moved past the info step, which is why
        // settleDetailInfo checks currentProgress. A null body and a result that is not ok both
        // reach showApiError, so it may receive null.
        ApiClient.teamApiServices.getTeamInfo(team.code).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(mContext, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val result = response.body()
                if (result != null) {
                    if (result.isOk) {
                        settleDetailInfo(JSON.parseObject(result.data, Team::class.java))
                        return
                    }
                }

                UIHelper.showApiError(mContext, result)
            }
        })

        // A team already stored locally gets a disabled button with a different label, so taps on
        // it do nothing.
        if (TeamService.isTeamExist(team.cloudId)) {
            infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).text = "已加入"
            infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).isEnabled = false
        }

        infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).setOnClickListener {
            didTapSubmit()
        }
    }

    private fun didTapSubmit() {
        if (currentProgress == Progress.info) toProjectChooseView()
        else if (currentProgress == Progress.project) toReasonInputView()
        else doFinalSubmit()
    }

    /**
     * On a veto the dialog is dismissed before afterApplyPaused runs, and no view has been changed
     * yet.
     */
    private fun toProjectChooseView() {
        if (teamInfoPopupDialogListener != null) {
            if (!teamInfoPopupDialogListener!!.willStartApply(mTeam)) {
                didTapClose()
                teamInfoPopupDialogListener?.afterApplyPaused()
                return
            }
        }

        // Reuses the title and rank labels for the project step and hides all the detail views and
        // their loading labels.
        infoLayout.findViewById<TextView>(R.id.nameLabel).text = "请选择你想加入该小队的项目"
        infoLayout.findViewById<TextView>(R.id.rankLabel).text = mTeam.name
        infoLayout.findViewById<TextView>(R.id.descLabel).visibility = View.GONE
        infoLayout.findViewById<FlowLayout>(R.id.memberLayout).visibility = View.GONE
        infoLayout.findViewById<LinearLayout>(R.id.projectLayout).visibility = View.GONE
        infoLayout.findViewById<TextView>(R.id.projectLoadingLabel).visibility = View.GONE
        infoLayout.findViewById<View>(R.id.memberLayoutSplitView).visibility = View.GONE
        infoLayout.findViewById<TextView>(R.id.memberLoadingLabel).visibility = View.GONE
        infoLayout.findViewById<View>(R.id.projectLayoutSplitView).visibility = View.GONE

        infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).visibility = View.VISIBLE
        adapter = TeamApplyChooseListAdapter(mContext)
        infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).adapter = adapter
        infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).layoutManager = LinearLayoutManager(mContext)
        (infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Only the user's own projects from ProjectService are offered.
        adapter.configureProject(ProjectService.myProjects)

        infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).text = "下一步"

        currentProgress = Progress.project
    }

    private fun toReasonInputView() {
        if (adapter.selectedProjectIds.size == 0) {
            UIHelper.showError(mContext, "请至少选择一个项目")
            return
        }

        // a team holds at most 5 projects
        if (adapter.selectedProjectIds.size > 5 - mTeam.projectCount) {
            UIHelper.showError(mContext, "该小队最多仅还能容纳${5 - mTeam.projectCount}个项目")
            return
        }

        // Aligns rootView's children to the top for the reason step.
        rootView.gravity = Gravity.TOP

        infoLayout.findViewById<TextView>(R.id.nameLabel).text = "请简单说说加入小队的理由"
        infoLayout.findViewById<TextView>(R.id.rankLabel).text = mTeam.name
        // Clears the list rows before hiding the list; the adapter keeps its selection for the
        // final request.
        infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).removeAllViewsInLayout()
        infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).visibility = View.GONE
        infoLayout.findViewById<EditText>(R.id.reasonInputView).visibility = View.VISIBLE
        UIHelper.openKeyboard(mContext, infoLayout.findViewById<EditText>(R.id.reasonInputView))

        infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).text = "提交"

        currentProgress = Progress.reason
    }

    private fun doFinalSubmit() {
        // The reason is trimmed first, so text made only of spaces counts as empty; accepted
        // lengths are 1 to 500.
        val reason = infoLayout.findViewById<EditText>(R.id.reasonInputView).text.toString().trim()
        if (reason.isEmpty() || reason.length > 500) {
            UIHelper.showError(mContext, "描述的理由请控制在1到500个字符之间")
            return
        }

        UIHelper.showLoading(mContext)
        // Sends the team's cloudId, not the code used by getTeamInfo, with the selected ids
        // serialized as a JSON array string.
        ApiClient.teamApiServices.applyToJoinTeam(mTeam.cloudId, reason, JSON.toJSONString(adapter.selectedProjectIds))
                .enqueue(object : Callback<ApiResult> {
                    override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                        UIHelper.showError(mContext, "无法访问格式网络")
                    }

                    override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                        val result = response.body()
                        if (result != null) {
                            if (result.isOk) {
                                // On success the dialog is closed and TeamService is told that the
                                // request finished; a failed or refused request leaves the dialog
                                // on the reason step so the user can retry.
                                UIHelper.showSuccess(mContext, "请求发送成功，请等待对方同意")
                                didTapClose()
                                TeamService.notifyApplyFinished()
                                return
                            }
                        }

                        UIHelper.showApiError(mContext, result)
                    }
                })
    }

    private fun settleDetailInfo(cloudTeam: Team) {
        // Later steps read projectCount and cloudId from this server copy instead of the team
        // passed in.
        mTeam = cloudTeam

        // Clearing both containers first means a repeated load never shows duplicate rows.
        infoLayout.findViewById<FlowLayout>(R.id.memberLayout).removeAllViewsInLayout()
        infoLayout.findViewById<LinearLayout>(R.id.projectLayout).removeAllViewsInLayout()
        // An empty or null list shows a placeholder text instead of rows.
        if (cloudTeam.userList != null && cloudTeam.userList.size > 0) {
            for (user in cloudTeam.userList) {
                val userView = getUserLayout(user)
                infoLayout.findViewById<FlowLayout>(R.id.memberLayout).addView(userView)
            }
            infoLayout.findViewById<TextView>(R.id.memberLoadingLabel).visibility = View.GONE
        } else {
            infoLayout.findViewById<TextView>(R.id.memberLoadingLabel).text = "暂无成员"
            // Past the info step the label stays hidden, as toProjectChooseView left it.
            if (currentProgress == Progress.info) infoLayout.findViewById<TextView>(R.id.memberLoadingLabel).visibility = View.VISIBLE
        }

        if (cloudTeam.projectList != null && cloudTeam.projectList.size > 0) {
            for (project in cloudTeam.projectList) {
                val subProjectView = getSubProjectLayout(project)
                infoLayout.findViewById<LinearLayout>(R.id.projectLayout).addView(subProjectView)
            }
            infoLayout.findViewById<TextView>(R.id.projectLoadingLabel).visibility = View.GONE
        } else {
            infoLayout.findViewById<TextView>(R.id.projectLoadingLabel).text = "暂无项目"
            // As with members, the placeholder only becomes visible while the info step is shown.
            if (currentProgress == Progress.info) infoLayout.findViewById<TextView>(R.id.projectLoadingLabel).visibility = View.VISIBLE
        }
    }

    private fun didTapClose() {
        // Posting defers the work to the view's message queue, so it runs after the current click
        // or network callback returns; the keyboard is hidden before the dialog goes away.
        infoLayout.post {
            UIHelper.hideKeyboard(mDialog)
            mDialog.dismiss()
        }
    }

    /**
     * Builds one project row for the projectLayout list from the fetched team.
     */
    private fun getSubProjectLayout(project: Project): LinearLayout {
        val view = TeamInfoProjectView(mContext)
        view.configure(project)

        return view
    }

    /**
     * Builds one member entry for the member FlowLayout.
     */
    private fun getUserLayout(user: User): LinearLayout {
        val view = TeamInfoUserView(mContext)
        view.configure(user)

        return view
    }

}
