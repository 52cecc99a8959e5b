/*
 * Shows a modal dialog in which the user picks one of their own teams and sends that team an
 * invitation naming the given project's cloud id. The constructor builds the dialog, fills its
 * content area from TeamService.myTeamList and wires the close and submit buttons. Nothing appears
 * until the caller calls show(). On submit the request runs asynchronously: success reports true
 * to the listener and closes the dialog, a server rejection reports false, and a network failure
 * reports nothing.
 */
package co.ralderex.goalsome2.View.Team

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.SingleCloseDialogView
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TeamInvitePopupDialog(context: Context, project: Project) {

  var teamInvitePopupDialogListener: TeamInvitePopupDialogListener? = null

  private var mProject: Project
  private lateinit var infoLayout: View
  /**
   * Initialized at its declaration, which comes before the init block in source order, so it
   * already exists when initContentView inflates into it.
   */
  private val rootView = SingleCloseDialogView(context)
  private var mDialog: AlertDialog
  private var mContext: Context
  private lateinit var adapter: TeamApplyChooseListAdapter

  init {
    mProject = project
    mContext = context
    mDialog = AlertDialog.Builder(context).create()
    // A transparent window background leaves only the root view's own drawing visible.
    mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    initContentView(context, rootView)
    mDialog.setView(rootView)
    rootView.closeBtn.setOnClickListener {
      close()
    }
  }

  private fun initContentView(context: Context, rootView: LinearLayout) {
    // Because a parent is passed, the layout is attached to the content container and inflate
    // returns that container, so infoLayout is the container and the lookups in configure search
    // its descendants.
    infoLayout = LayoutInflater.from(context).inflate(
      R.layout.dialog_team_invite,
      rootView.findViewById<LinearLayout>(R.id.dialogContentContainer)
    )
    configure()
  }

  private fun configure() {
    infoLayout.findViewById<TextView>(R.id.nameLabel).text = "请选择要邀请他加入的小队"
    infoLayout.findViewById<TextView>(R.id.rankLabel).text = mProject.name
    adapter = TeamApplyChooseListAdapter(mContext)
    infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).adapter = adapter
    infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).layoutManager =
      LinearLayoutManager(mContext)
    (infoLayout.findViewById<RecyclerView>(R.id.projectChooseTableView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
      false
    // The list is taken once, at construction, and is not refreshed while the dialog is open.
    adapter.configure(TeamService.myTeamList)
    infoLayout.findViewById<TextViewWithClickEffect>(R.id.submitBtn).setOnClickListener {
      didTapSubmit()
    }
  }

  private fun didTapSubmit() {
    // A null or non-positive id counts as no selection, so the request is never sent without a
    // real team id.
    if (adapter.selectedTeamId == null || adapter.selectedTeamId!! <= 0) {
      UIHelper.showError(mContext, "请选择一个小队")
      return
    }
    UIHelper.showLoading(mContext)
    ApiClient.teamApiServices.inviteToJoinTeam(
      adapter.selectedTeamId,
      JSON.toJSONString(listOf(mProject.cloudId))
    )
      .enqueue(object : Callback<ApiResult> {
        // On a network failure the listener is not notified and the dialog stays open, so the user
        // can retry.
        override fun onFailure(call: Call<ApiResult>, t: Throwable) {
          UIHelper.showError(mContext, "无法访问格式网络")
        }

        override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
          val body = response.body()
          // A null body, such as from a non-2xx response, falls to the else branch, and
          // showApiError then receives null.
          if (body != null && body.isOk) {
            UIHelper.showSuccess(mContext, "邀请发送成功，请等待对方同意")
            teamInvitePopupDialogListener?.didFinishInvite(true)
            close()
          } else {
            teamInvitePopupDialogListener?.didFinishInvite(false)
            UIHelper.showApiError(mContext, body)
          }
        }
      })
  }

  private fun close() {
    // The dismissal is posted to the view's message queue, so it runs on the UI thread after the
    // current callback has finished.
    infoLayout.post {
      UIHelper.hideKeyboard(mDialog)
      mDialog.dismiss()
    }
  }

  fun show() {
    mDialog.show()
  }

  interface TeamInvitePopupDialogListener {
    fun didFinishInvite(isSuccess: Boolean)
  }
}
