/*
 * Shows a form for creating a new team or editing an existing one, then submits it through the
 * team API. onCreate parses the optional "team" JSON extra into team and sets isEditMode, then
 * initView wires the listeners and initData fills in the captain header, the title, the button
 * labels and, in edit mode, the saved fields. teamProjectList is shared state: initData seeds it
 * from the team, the project manager page returns a replacement through onActivityResult, and
 * onComplete sends its cloud ids. onComplete checks the inputs before calling saveTeam, and
 * didTapLeaveBtn asks for confirmation before calling leave; both refresh the team list and finish
 * on success.
 */
package co.ralderex.goalsome2.View.Team

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.TopNavigationBar
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TeamCreateActivity : BaseActivity() {


    /// MARK: 1. 实例变量
    private lateinit var team: Team

    /**
     * Starts true but is always reassigned in onCreate before initView and initData read it.
     */
    private var isEditMode = true

    /**
     * Selected projects; replaced as a whole by completeProjectManager rather than edited in
     * place.
     */
    private var teamProjectList = mutableListOf<Project>()

    /// MARK: 2. 基本交互
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_create)

        // The click handlers below hide the keyboard explicitly before they act.
        isTouchOutsideToCloseKeyboard = false

        // get model from param
        val modelJson = intent.getStringExtra("team")
        if (BasicUtils.judgeNotNull(modelJson)) {
            team = JSON.parseObject(modelJson, Team::class.java)
            // A parsed team counts as existing only when cloudId is positive; for example, a team
            // with cloudId 0 opens in create mode.
            isEditMode = team.cloudId > 0
        } else {
            // With no extra, an empty Team is used and the page always starts in create mode.
            team = Team()
            isEditMode = false
        }


        initView()
        initData()
    }

    /// MARK: 3. 初始化UI
    /// 绑定顶部导航栏按钮事件等
    private fun initView() {

        // config top navigation
        findViewById<TopNavigationBar>(R.id.navigationBar).showBackBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).showCompleteTextBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).configureCompleteBtn("发布")
        findViewById<TopNavigationBar>(R.id.navigationBar).setOnBarButtonClickedListener(this)


        // listen return button click event
        findViewById<EditText>(R.id.nameField).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Handled returns are consumed (true) so the default editor action does not also
                // run; other key events fall through.
                if (UIHelper.isReturnKeyClicked(event, actionId)) {
                    didTapReturn(findViewById<EditText>(R.id.nameField))
                    return true
                }
                return false
            }
        })

        findViewById<EditText>(R.id.descTextView).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (UIHelper.isReturnKeyClicked(event, actionId)) {
                    didTapReturn(findViewById<EditText>(R.id.descTextView))
                    return true
                }
                return false
            }
        })


        // listen privacy button click event
        findViewById<ImageButton>(R.id.privacyBtn).setOnClickListener(object : View.OnClickListener {
            // configurePrivacy is called with no argument here, so each tap toggles the selected
            // state.
            override fun onClick(v: View?) {
                UIHelper.hideKeyboard(this@TeamCreateActivity)
                configurePrivacy()
            }
        })


        // open project manager page
        findViewById<LinearLayoutWithClickEffect>(R.id.projectManagerLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                UIHelper.hideKeyboard(this@TeamCreateActivity)
                // The team and the current list are handed over; the edited list comes back
                // through onActivityResult.
                PageHelper.openTeamProjectManager(this@TeamCreateActivity, team, teamProjectList)
            }
        })


        // listen leave button click event
        findViewById<TextViewWithClickEffect>(R.id.leaveBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                didTapLeaveBtn()
            }
        })
    }


    /// 改变隐私状态
    private fun configurePrivacy(privacy: Boolean? = null) {

        // A given value sets the state directly; without one the current selected state is
        // flipped.
        if (privacy != null) {
            findViewById<ImageButton>(R.id.privacyBtn).isSelected = privacy
        } else {
            findViewById<ImageButton>(R.id.privacyBtn).isSelected = !findViewById<ImageButton>(R.id.privacyBtn).isSelected
        }
    }


    /// 用户点击了回车键
    private fun didTapReturn(editText: EditText) {
        // Return on the name field moves focus to the description; return on the description
        // closes the keyboard.
        if (editText == findViewById<EditText>(R.id.nameField)) {
            findViewById<EditText>(R.id.descTextView).requestFocus()
        } else {
            UIHelper.hideKeyboard(this@TeamCreateActivity)
        }
    }


    /// 用队长/自己的头像渲染header
    private fun initData() {

        // The captain is the member whose user cloudId equals captainCloudId; the loop stops at
        // the first match.
        var captain: User? = null
        team.teamMemberList?.let {
            for (member in it) {
                if (member.user?.cloudId == team.captainCloudId) {
                    captain = member.user
                    break
                }
            }
        }

        // Falls back to the signed-in user when no member matches, for example for a new team with
        // no member list.
        if (captain == null) {
            captain = UserUtils.current
        }

        // render face & username
        if (captain != null) {
            findViewById<SimpleImageViewWithClickEffect>(R.id.faceView).setImageURI(captain!!.faceUrl)
            findViewById<TextView>(R.id.usernameLabel).text = captain!!.username
        }

        // 编辑模式 or 创建模式
        if (isEditMode) {
            findViewById<TopNavigationBar>(R.id.navigationBar).configureCompleteBtn("保存")

            // 判断是否是自己创建的
            if (captain?.cloudId != UserUtils.current?.cloudId) {
                // 不是自己创建的, 禁用所有编辑权限
                findViewById<TextView>(R.id.titleLabel).text = "管理你的项目"
                findViewById<EditText>(R.id.nameField).isEnabled = false
                findViewById<EditText>(R.id.nameField).setTextColor(ContextCompat.getColor(this@TeamCreateActivity, R.color.grey))
                findViewById<EditText>(R.id.descTextView).isEnabled = false
                findViewById<EditText>(R.id.descTextView).setTextColor(ContextCompat.getColor(this@TeamCreateActivity, R.color.grey))
                // Set after setOnClickListener, which makes the view clickable, so this takes
                // effect and blocks the privacy toggle.
                findViewById<ImageButton>(R.id.privacyBtn).isClickable = false
                findViewById<TextView>(R.id.privacyTitleLabel).setTextColor(ContextCompat.getColor(this@TeamCreateActivity, R.color.grey))
            } else {
                findViewById<TextView>(R.id.titleLabel).text = "管理你的小队"
            }

        } else {
            findViewById<TopNavigationBar>(R.id.navigationBar).configureCompleteBtn("发布")
            findViewById<TextView>(R.id.titleLabel).text = "创建一个新的小队"
            findViewById<TextViewWithClickEffect>(R.id.leaveBtn).visibility = View.GONE
        }


        if (isEditMode) {
            findViewById<EditText>(R.id.nameField).setText(team.name)
            findViewById<EditText>(R.id.descTextView).setText(team.introText)
            // The button's selected state is stored as the inverse of isLookingFor; onComplete
            // negates it again to get isLookingFor.
            findViewById<ImageButton>(R.id.privacyBtn).isSelected = !team.isLookingFor
            if (team.teamProjectList != null) {
                // Each team project is unwrapped to its Project and appended to the field list,
                // which is empty at this point.
                for (teamProject in team.teamProjectList) {
                    teamProjectList.add(teamProject.project)
                }
            }
            // Passes the field list to itself, which only refreshes the summary label.
            completeProjectManager(teamProjectList)
        }
    }



    /////////////////////////////////////////////////////////////////////////
    ///
    /// 项目管理页关闭
    ///
    ///
    /////////////////////////////////////////////////////////////////////////

    private fun completeProjectManager(teamProjectList: MutableList<Project>) {
        // Keeping the new reference means the next visit to the project manager starts from this
        // selection.
        this.teamProjectList = teamProjectList
        if (teamProjectList.size > 0) {
            // For example, a first project named A in a list of 3 shows "A等3个项目".
            findViewById<TextView>(R.id.projectManagerLabel).text = teamProjectList.first().name.plus("等").plus(teamProjectList.size).plus("个项目")
        } else {
            findViewById<TextView>(R.id.projectManagerLabel).text = "添加你的项目(至少1个)"
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 项目管理页面
        if (requestCode == TeamProjectManagerActivity.REQUEST && resultCode == TeamProjectManagerActivity.RESULT_OK) {
            var modelList: MutableList<Project> = mutableListOf<Project>()
            val json: String? = data?.getStringExtra(TeamProjectManagerActivity.RESULT_KEY)
            // When the result carries no JSON, an empty list replaces the selection and the label
            // falls back to the add prompt.
            if (json != null) {
                modelList = JSON.parseArray(json, Project::class.java)
            }

            completeProjectManager(modelList)
        }
    }






    /////////////////////////////////////////////////////////////////////////
    ///
    /// 上传小队资料到云端
    ///
    ///
    /////////////////////////////////////////////////////////////////////////

    override fun onComplete() {

        // 读取输入
        val name: CharSequence? = findViewById<EditText>(R.id.nameField).text?.trim()
        // Both fields are trimmed first, so whitespace alone counts as empty and length limits
        // apply to the trimmed text.
        val desc = findViewById<EditText>(R.id.descTextView).text.trim()
        val isLookingFor: Boolean = !findViewById<ImageButton>(R.id.privacyBtn).isSelected

        // 数据处理
        val cloudIdArray = mutableListOf<Long>()



        // 数据格式检查
        if (name == null || name.count() == 0) {
            UIHelper.showError(this@TeamCreateActivity, "请输入小队名称")
            return
        }
        // Limits count characters: a 21-character name is rejected, and a 20-character one passes.
        if (name.count() > 20) {
            UIHelper.showError(this@TeamCreateActivity, "小队名称最长请不要超过20个字符")
            return
        }

        if (desc.count() == 0) {
            UIHelper.showError(this@TeamCreateActivity, "请介绍你的小队，描述下包括希望招募的队友类型等")
            return
        }
        if (desc.count() > 100) {
            UIHelper.showError(this@TeamCreateActivity, "小队介绍请精简在100个字符以内")
            return
        }

        if (teamProjectList.size == 0) {
            UIHelper.showError(this@TeamCreateActivity, "请至少选择一个项目来创建小队")
            return
        }
        // Only the cloud ids are sent; for example, projects with ids 3 and 7 are sent as the JSON
        // string [3,7].
        teamProjectList.forEach {
            cloudIdArray.add(it.cloudId)
        }


        // 提交信息
        UIHelper.hideKeyboard(this@TeamCreateActivity)
        UIHelper.showLoading(this@TeamCreateActivity)

        // Create mode sends a null team id; edit mode sends the existing cloudId.
        val teamCloudId: Long? = if (isEditMode) {
            team.cloudId
        } else {
            null
        }
        UIHelper.showLoading(this@TeamCreateActivity)
        ApiClient.teamApiServices.saveTeam(teamCloudId, name.toString(), JSON.toJSONString(cloudIdArray), desc.toString(), isLookingFor).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {

                // 发布失败
                if (response.body() == null || !response.body()!!.isOk) {
                    UIHelper.showApiError(this@TeamCreateActivity, response.body())
                    return
                }

                // 发布成功
                if (isEditMode) {
                    UIHelper.showSuccess(this@TeamCreateActivity, "小队保存成功")
                } else {
                    UIHelper.showSuccess(this@TeamCreateActivity, "小队创建成功")
                    // The team guide flag is set only when a team is created, not when one is
                    // saved.
                    UserSettingUtils.setTeamGuideFinished(true)
                }
                // Refreshes the user's team list before the page closes so other screens can pick
                // up the change.
                TeamService.downloadMyTeamList(this@TeamCreateActivity, false)
                finish()
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                // Transport failures show a network error and leave the page open.
                UIHelper.showError(this@TeamCreateActivity, "无法访问格式网络")
            }
        })
    }






    /////////////////////////////////////////////////////////////////////////
    ///
    /// 离开小队
    ///
    ///
    /////////////////////////////////////////////////////////////////////////
    private fun didTapLeaveBtn() {
        // Leaving runs only after the user confirms with the positive button.
        AlertDialog.Builder(this@TeamCreateActivity)
                .setTitle("确定要离开小队么?")
                .setMessage("该操作不可撤销")
                .setPositiveButton("离开", object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        UIHelper.hideKeyboard(this@TeamCreateActivity)
                        UIHelper.showLoading(this@TeamCreateActivity)
                        // Leaves the team identified by the current team's cloudId.
                        ApiClient.teamApiServices.leave(team.cloudId).enqueue(object: Callback<ApiResult> {
                            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                                UIHelper.showError(this@TeamCreateActivity, "无法访问格式网络")
                            }

                            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {

                                // 退出失败
                                if (response.body() == null || !response.body()!!.isOk) {
                                    UIHelper.showApiError(this@TeamCreateActivity, response.body())
                                    return
                                }

                                // 退出成功
                                UIHelper.showSuccess(this@TeamCreateActivity, "成功退出了小队")
                                TeamService.downloadMyTeamList(this@TeamCreateActivity, false)
                                // Tells the calling activity that the user left, so it can react
                                // to the team being gone.
                                setResult(RESULT_DID_LEAVE_TEAM)
                                finish()
                            }
                        })
                    }
                })
                .setNegativeButton("算了", null).show()

    }


    companion object {
        var REQUEST_CODE_MANAGER = 11
        /**
         * Result code set by didTapLeaveBtn after a successful leave.
         */
        var RESULT_DID_LEAVE_TEAM = 123
    }
}
