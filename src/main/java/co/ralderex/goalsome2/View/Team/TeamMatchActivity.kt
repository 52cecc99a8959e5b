/*
 * Lists teams that match a project passed in as the JSON extra "project", using the project's tag
 * ids for a server match request. Tapping a team opens its info dialog and remembers that team for
 * the user-goal guide that follows. The activity implements the adapter's and the dialog's
 * listener interfaces to gate and continue the apply flow. When a TeamMessageEvent marked
 * isApplyFinished arrives, it resets the init tag and returns to the main screen. It receives
 * events only between onStart and onStop.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TeamMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper
import co.ralderex.goalsome2.View.Main.MainActivity

import com.alibaba.fastjson.JSON

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TeamMatchActivity : BaseActivity(), TeamMatchAdapter.TeamMatchItemListener,
  TeamInfoPopupDialog.TeamInfoPopupDialogListener {

  private var lastTimeChooseTeam: Team? = null
  private lateinit var project: Project

  override fun onCreate(savedInstanceState: Bundle?) {
    isFullscreen = true
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_team_match)
    disableSwipeBackGesture()
    val projectData = intent.getStringExtra("project")
    // This is the only place project is set, and loadData is its only reader, so the missing-extra
    // branch never touches it; in that branch the list also gets no adapter.
    if (projectData != null) {
      project = JSON.parseObject<Project>(projectData, Project::class.java)
      initListView()
      loadData()
    } else {
      findViewById<TextView>(R.id.titleView).text = "找不到项目"
    }
    // The more button is wired in both branches, so the user can leave even when no project was
    // found.
    findViewById<TextViewWithClickEffect>(R.id.moreLabel).setOnClickListener {
      didTapMore()
    }
  }

  private fun initListView() {
    findViewById<RecyclerView>(R.id.teamListView).layoutManager =
      LinearLayoutManager(this)
    val adapter =
      TeamMatchAdapter(this)
    adapter.teamMatchItemListener = this
    findViewById<RecyclerView>(R.id.teamListView).adapter = adapter
    findViewById<RecyclerView>(R.id.teamListView).itemAnimator = DefaultItemAnimator()
    (findViewById<RecyclerView>(R.id.teamListView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
      false
  }

  override fun didTapTeam(team: Team) {
    // The team is kept so afterApplyPaused can hand it to the guide; it stays null if no team has
    // been tapped.
    lastTimeChooseTeam = team
    PageHelper.openTeamInfo(this, team, this)
  }

  override fun willStartApply(team: Team): Boolean {
    // Returns true only when the user has at least one project; a null or empty list returns
    // false.
    if (ProjectService.getMyProjects() != null && ProjectService.getMyProjects()!!.size != 0) {
      return true
    }
    return false
  }

  override fun afterApplyPaused() {
    PageHelper.openUserGoalGuide(this, lastTimeChooseTeam)
  }

  private fun didFinishApply() {
    // Both exits to the main screen reset the init tag first.
    CommonService.resetInitTag()
    PageHelper.openMain(this)
  }

  private fun didTapMore() {
    CommonService.resetInitTag()
    // Both intents are started as one back stack, with TeamSquareActivity on top and MainActivity
    // beneath it, so pressing back from the square lands on the main screen.
    startActivities(
      arrayOf(
        Intent(
          this,
          MainActivity::class.java
        ),
        Intent(
          this,
          TeamSquareActivity::class.java
        )
      )
    )
  }

  private fun loadData() {
    findViewById<TextView>(R.id.titleView).text = "小队匹配中.."
    ApiClient.teamApiServices.matchTeam(project.tagIds)
      .enqueue(object : Callback<ApiResult> {
        override fun onFailure(call: Call<ApiResult>, t: Throwable) {
          UIHelper.showError(this@TeamMatchActivity, "无法访问格式网络")
        }

        override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
          val body = response?.body()
          if (body != null && body.isOk) {
            // parseArray can return null, and the check below treats null the same as an empty
            // list.
            val teamList = JSON.parseArray(body.data, Team::class.java)
            if (teamList != null && teamList.isNotEmpty()) {
              // Only the first team's isSample flag decides the headings. For example, five sample
              // teams show the not-matched title with 5 in the subtitle.
              if (teamList.first().isSample) {
                findViewById<TextView>(R.id.titleView).text = "未匹配到合适的小队"
                findViewById<TextView>(R.id.subTitleView).text =
                  "系统推荐" + teamList.size + "名官方狗友"
              } else {
                findViewById<TextView>(R.id.titleView).text = "已尝试为您匹配以下小队"
                findViewById<TextView>(R.id.subTitleView).text = ""
              }
              (findViewById<RecyclerView>(R.id.teamListView).adapter as TeamMatchAdapter).configure(
                teamList
              )
            } else {
              // With no teams the adapter is never configured, so the list stays empty.
              findViewById<TextView>(R.id.titleView).text = "抱歉,匹配不到合适小队"
            }
          } else {
            UIHelper.showApiError(this@TeamMatchActivity, body)
          }
        }

      })
  }

  override fun onStart() {
    super.onStart()
    // Events posted while the activity is stopped are not delivered to it.
    EventBus.getDefault().register(this)
  }

  override fun onStop() {
    super.onStop()
    EventBus.getDefault().unregister(this)
  }

  /**
   * Events are delivered on the main thread, so the navigation in didFinishApply runs there.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: TeamMessageEvent) {
    if (event.isApplyFinished) {
      didFinishApply()
    }
  }
}
