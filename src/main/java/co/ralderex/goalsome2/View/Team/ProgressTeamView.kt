/*
 * Shows the user's team list in a pull-to-refresh list and keeps it in step with team events
 * posted on the EventBus. The view inflates its layout and sets up the list once, from init. A
 * pull or autoRefresh calls onRefresh, which asks TeamService to download the list. The matching
 * download-complete or download-fail event then reloads the list and ends the refresh. The event
 * handler reorders TeamService.myTeamList and moves the adapter's rows to match, so adapter rows
 * are taken to follow positions in that list.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TeamMessageEvent
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_progress_team.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProgressTeamView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), OnRefreshListener {

    /**
     * Set in initView during construction, which runs before the view can be attached and
     * registered for events, so the handler always finds it initialised.
     */
    private lateinit var adapter: ProgressTeamAdapter

    init {

        LayoutInflater.from(context).inflate(R.layout.view_progress_team, this)

        initView()
    }

    private fun initView() {

        // The guide overlay is only ever made visible here; once the guide is finished, the
        // layout's own visibility is kept.
        if (!UserSettingUtils.isTeamGuideFinished()) {
            teamGuideLayout.visibility = View.VISIBLE
        }

        listView.setStatus("点击右上角按钮发现小队")

        listView.setCustomBackgroundColor(ContextCompat.getColor(context, R.color.v2_desert_storm))
        this.adapter = ProgressTeamAdapter(context)
        listView.configureListView(this.adapter, this, null)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        TeamService.downloadMyTeamList(context, false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and unregistering on detach pair up, so a detached view receives
        // no events and re-attaching subscribes again.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: TeamMessageEvent) {

        // Only the first matching branch runs, so an event that both asks for a re-download and
        // carries a new message only triggers the refresh.
        if (event.shouldReDownload) {
            // 重新下载小队列表
            listView.autoRefresh()
        } else if (event.readingStatusChangedTeamId > 0) {
            // 小队未读消息数变化
            TeamService.myTeamList?.let {
                // rowIndex also counts null entries, so it equals the position in myTeamList; a
                // match at the third entry reloads row 2.
                var rowIndex = 0
                for (team in it) {
                    if (team?.cloudId == event.readingStatusChangedTeamId) {

                        team.unReadCount = 0
                        adapter.reloadRow(rowIndex)
                        break
                    }

                    rowIndex++
                }
            }

        } else if (event.myTeamListDownloadComplete || event.myTeamListDownloadFail) {

            // 小队列表下载完成或失败，重新加载小队列表
            listView.reloadData()
            // Called on both success and failure, so the refresh indicator stops either way.
            listView.finishRefresh()

        } else if (event.newMessage != null) {
            // 刚有一条新消息
            // 更新与该消息相关的Team数据

            TeamService.myTeamList?.let {
                var rowIndex = 0
                for (team in it) {
                    // The else-if has already checked newMessage for null, so the non-null
                    // assertion holds. Only the first team with that cloudId is handled, because
                    // of the break.
                    if (team?.cloudId == event.newMessage!!.teamCloudId) {

                        if (rowIndex == 0) {
                            adapter.reloadRow(0)
                        } else {
                            // With a match at row 3, the team is removed there and inserted at 0,
                            // and entries 0..2 shift to 1..3. adapter.move(3, 0) makes the same
                            // move, and rows 0 and 3 are then redrawn.
                            TeamService.myTeamList?.removeAt(rowIndex)
                            TeamService.myTeamList?.add(0, team)

                            // 移动到第一个位置
                            adapter.move(rowIndex, 0)
                            adapter.reloadRow(0)
                            adapter.reloadRow(rowIndex)
                        }
                        break
                    }

                    rowIndex++
                }
            }
        }
    }
}
