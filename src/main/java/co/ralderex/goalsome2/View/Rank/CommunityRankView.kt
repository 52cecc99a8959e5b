/*
 * Displays a community leaderboard with project, team and user tabs. A RankAdapter holds the
 * current tab, the current category and one list for each tab. When a tab or tag is chosen in the
 * adapter, it calls back here and triggers a refresh. onRefresh reads the adapter's tab to choose
 * which ranking request to send, then stores the parsed reply in the matching list. While the view
 * is attached to a window it listens on the default EventBus, and a notice that tags have
 * downloaded makes the adapter reload its header.
 */
package co.ralderex.goalsome2.View.Rank

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectRank
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamRank
import co.ralderex.goalsome2.Model.Entity.Temporary.UserRank
import co.ralderex.goalsome2.Model.Service.TagService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.RefreshLayoutWithEmptyView

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_community_rank.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunityRankView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), OnRefreshListener, RankAdapter.RankAdapterListener {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_community_rank, this)
        initView()
    }

    private fun initView() {
        initListView()
    }

    private fun initListView() {
        listView.setStatus("点击重新加载排行榜")

        listView.setCustomBackgroundColor(ContextCompat.getColor(context, R.color.v2_desert_storm))

        val adapter = RankAdapter(context)
        // The adapter reports tab and tag choices through didChooseRank and didChooseTag, and both
        // of them restart the refresh.
        adapter.rankAdapterListener = this
        listView.configureListView(adapter, this, null)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        val rankAdapter = listView.adapter as RankAdapter

        // Captured before the request so a reply can tell whether the user switched tabs or
        // categories meanwhile.
        val requireTab = rankAdapter.currentTab
        val requireCategory = rankAdapter.currentCategory

        // The tab is matched against the adapter's title constants, and any tab other than project
        // or team falls through to the user ranking.
        if (requireTab == rankAdapter.PROJECT_TITLE) {
            // The id stays 0 when the category is null or equals the catch-all name compared
            // below. Any other category name is turned into a tag id by TagService.
            var tagCloudId = 0L

            if (rankAdapter.currentCategory != null) {
                if (rankAdapter.currentCategory != "所有") {
                    tagCloudId = TagService.getTagIdByName(rankAdapter.currentCategory!!)
                }
            }

            val call = ApiClient.rankApiServices.fetchProjectRank(tagCloudId)
            call.enqueue(object : Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    val apiResult = response.body()

                    // Only an ok result replaces projectRankList and redraws the list. A missing
                    // body or a result that is not ok keeps the rows that were shown before.
                    if (apiResult?.isOk() == true) {
                        rankAdapter.projectRankList = JSON.parseArray(apiResult.data, ProjectRank::class.java)
                        rankAdapter.notifyDataSetChanged()
                    }

                    listView.finishRefresh()
                    // A tab or category chosen while this request was pending found the layout
                    // still refreshing and was not fetched: it is fetched now.
                    if (rankAdapter.currentTab != requireTab || rankAdapter.currentCategory != requireCategory) listView.autoRefresh()
                }

                // A failed request only ends the refresh, and the lists keep their last contents.
                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    listView.finishRefresh()
                }
            })

        } else if (requireTab == rankAdapter.TEAM_TITLE) {
            // The team ranking takes no tag filter, but the category captured above is still
            // compared when the reply comes in, so a category change during this request also
            // starts a new refresh.
            val call = ApiClient.rankApiServices.fetchTeamRank()
            call.enqueue(object : Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    val apiResult = response.body()

                    if (apiResult?.isOk() == true) {
                        rankAdapter.teamRankList = JSON.parseArray(apiResult.data, TeamRank::class.java)
                        rankAdapter.notifyDataSetChanged()
                    }

                    listView.finishRefresh()
                    // For example, if the user moves from the team tab to the user tab while this
                    // request is out, currentTab no longer equals requireTab, so the user ranking
                    // is fetched right after this refresh ends.
                    if (rankAdapter.currentTab != requireTab || rankAdapter.currentCategory != requireCategory) listView.autoRefresh()
                }

                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    listView.finishRefresh()
                }
            })
        } else {
            val call = ApiClient.rankApiServices.fetchUserRank()
            call.enqueue(object : Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    val apiResult = response.body()

                    if (apiResult?.isOk() == true) {
                        rankAdapter.userRankList = JSON.parseArray(apiResult.data, UserRank::class.java)
                        rankAdapter.notifyDataSetChanged()
                    }

                    listView.finishRefresh()
                    if (rankAdapter.currentTab != requireTab || rankAdapter.currentCategory != requireCategory) listView.autoRefresh()
                }

                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    listView.finishRefresh()
                }
            })
        }
    }

    /**
     * Both choices go back into onRefresh through autoRefresh, which reads the tab and category
     * the adapter holds at that moment.
     */
    override fun didChooseRank(name: String) {
        listView.autoRefresh()
    }

    override fun didChooseTag(name: String) {
        listView.autoRefresh()
    }

    /**
     * Registration is paired with unregistering in onDetachedFromWindow, so events arrive only
     * while the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events are delivered on the main thread, so the adapter can be updated directly. Events
     * whose isTagsDownloaded is false are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProjectMessageEvent) {
        if (event.isTagsDownloaded) {
            val adapter = listView.adapter as RankAdapter

            adapter.reloadHeader()
        }
    }

    fun viewDidVisible() {

    }
}
