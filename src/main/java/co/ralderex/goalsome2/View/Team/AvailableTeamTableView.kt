/*
 * Shows a pull-to-refresh, paged list of teams fetched from the team API, with an empty-state
 * message when there are none. Both refresh and load-more go to loadData, which requests page 0 or
 * the page after the adapter's currentIndex. The response callback then replaces or extends the
 * adapter's teamList and ends the matching loading state. The adapter's teamList and currentIndex
 * hold the paging state, and only that callback writes them.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.RefreshLayoutWithEmptyView
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AvailableTeamTableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), OnRefreshListener, OnLoadMoreListener {

  private lateinit var adapter: AvailableTeamAdapter

  /**
   * Looked up by id on every access, so it can only be used after init has inflated the layout.
   */
  private val listView: RefreshLayoutWithEmptyView
    get() = findViewById<RefreshLayoutWithEmptyView>(R.id.listView)

  init {
    LayoutInflater.from(context).inflate(R.layout.view_available_team, this)

    initListView()

    // Runs after the layout is inflated and the adapter is set up, so the first refresh has a list
    // to fill.
    listView.autoRefresh()
  }

  //初始化一些listView的布局，刷新逻辑，数据加载逻辑等等
  private fun initListView() {
    listView.setStatus("暂无招募中小队")

    adapter = AvailableTeamAdapter(context)

    listView.configureListView(adapter, this, this)
  }

  //刷新
  override fun onRefresh(refreshLayout: RefreshLayout) {
    loadData(true)
  }

  //加载更多
  override fun onLoadMore(refreshLayout: RefreshLayout) {
    loadData(false)
  }

  //加载数据
  private fun loadData(refresh: Boolean) {
    // Refresh always asks for page 0, and load-more asks for the next page: for example,
    // currentIndex 2 requests page 3.
    val loadIndex = if (refresh) 0 else (adapter.currentIndex + 1)

    ApiClient.teamApiServices.fetchAvailableTeamList(loadIndex).enqueue(object : Callback<ApiResult> {
      override fun onFailure(call: Call<ApiResult>, t: Throwable) {
        UIHelper.showError(context, "无法访问格式网络")
        listView.finishLoadMore()
        listView.finishRefresh()
      }

      override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
        val responseVal = response.body()

        if (responseVal != null && responseVal.isOk()) {
          if (responseVal.data != null) {
            if (refresh) {
              // A refresh replaces the whole list instead of merging into it.
              adapter.teamList = JSON.parseArray(responseVal.data, Team::class.java)

              adapter.currentIndex = 0

              listView.reloadData()
              listView.finishRefresh()
            }
            else {
              adapter.currentIndex = loadIndex

              val pageTeamList = JSON.parseArray(responseVal.data, Team::class.java)

              if (pageTeamList != null && pageTeamList.size > 0) {
                // The first non-empty page becomes the list itself, and later pages are appended
                // one team at a time.
                if (adapter.teamList == null) {
                  adapter.teamList = pageTeamList
                }
                else {
                  for (team in pageTeamList) {
                    adapter.teamList?.add(team)
                  }
                }

                listView.reloadData()
                listView.finishLoadMore()
              }
              else {
                // A page that is empty or parses to null ends load-more in the no-more-data state.
                listView.finishLoadMoreWithNoMoreData()
              }
            }

            return
          }
        }

        // Reached when the body is missing, not ok, or ok with null data. Both loading states are
        // ended so that whichever gesture started this request stops spinning.
        UIHelper.showApiError(context, responseVal)

        listView.finishLoadMore()
        listView.finishRefresh()
      }
    })
  }
}
