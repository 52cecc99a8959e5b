/*
 * Shows a paged list of tweets, either for the project passed as a JSON string in the "project"
 * extra or, when there is none, for the current user. onCreate parses the project, sets up the
 * navigation bar and list, and then starts a refresh. Both the refresh and load-more listeners go
 * through loadData. A refresh replaces the adapter's list. A load-more asks for tweets before the
 * last one shown and appends them. Every response or failure ends the active spinner.
 */
package co.ralderex.goalsome2.View.Tweet

import android.os.Bundle

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.RefreshLayoutWithEmptyView
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.activity_tweet_list.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TweetListActivity : BaseActivity(), OnRefreshListener, OnLoadMoreListener {

  private var project: Project? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_tweet_list)

    val projectDescription = intent.getStringExtra("project")
    if (BasicUtils.judgeNotNull(projectDescription)) {
      // Project stays null when the extra is absent, which switches every request to the
      // current-user mode.
      this.project = JSON.parseObject(projectDescription, Project::class.java)
    }

    initView()
    initData()
  }

  /** initView */
  private fun initView() {
    if (project != null) {
      // The double-bang on name throws if the parsed project has no name.
      navigationBar.configureTitle(project!!.name!!)
    } else {
      navigationBar.configureTitle("所有动态")
    }

    navigationBar.setOnBarButtonClickedListener(this)
    navigationBar.hideCompleteBtn()
    navigationBar.showBackBtn()

    this.initListView()
  }

  override fun onLoadMore(refreshLayout: RefreshLayout) {
    loadData(false)
  }

  override fun onRefresh(refreshLayout: RefreshLayout) {
    loadData(true)
  }

  private fun loadData(isRefresh: Boolean) {
    // Stays 0.0 for a refresh, or for a load-more on an empty list.
    var beforeAt: Double = 0.0
    if (!isRefresh) {
      val adapter = this.listView.adapter as TweetSingleUserAdapter
      val data = adapter.tweetList
      if (data != null && data.size > 0) {
        // Cursor for paging: if the last shown tweet has createdAt 1500.0, the next page is
        // requested with beforeAt 1500.0.
        beforeAt = data.last().createdAt!!
      }
    }

    var currentUserId: Long? = null
    if (project == null) {
      currentUserId = UserUtils.getCurrent()!!.cloudId
    }

    // Exactly one of the project id and the user id is non-null here.
    val call = ApiClient.tweetApiServices.all(beforeAt, if (project != null) project!!.cloudId else null, currentUserId)

    call.enqueue(object : Callback<ApiResult> {
      override fun onFailure(call: Call<ApiResult>, t: Throwable) {
        UIHelper.showError(this@TweetListActivity, t.toString())
        if (isRefresh) {
          listView.finishRefresh()
        } else {
          listView.finishLoadMore()
        }
      }

      override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
        val responseBody = response?.body()
        val adapter = listView.adapter as TweetSingleUserAdapter

        if (responseBody != null && responseBody.isOk) {
          if (isRefresh) {
            val tweetList = JSON.parseArray(responseBody.data, Tweet::class.java)
            adapter.tweetList = tweetList as? ArrayList<Tweet>
            adapter.notifyDataSetChanged()

            listView.finishRefresh()
          } else {

            val tweetList = JSON.parseArray(responseBody.data, Tweet::class.java) as ArrayList<Tweet>

            if (tweetList.size > 0) {
              // With 10 tweets shown and 5 fetched, the adapter is told 5 items were inserted
              // starting at position 10.
              val resultLocation = adapter.tweetList!!.size
              adapter.tweetList!!.addAll(tweetList)
              adapter.notifyItemRangeInserted(resultLocation, tweetList.size)

              listView.finishLoadMore()
            } else {
              // An empty page marks the end of the data, so the list stops offering load-more.
              listView.finishLoadMoreWithNoMoreData()
            }
          }
        } else {
          // A missing or non-ok body leaves the list unchanged but still stops the spinner.
          if (isRefresh) {
            listView.finishRefresh()
          } else {
            listView.finishLoadMore()
          }
        }
      }
    })
  }

  /** initListView */
  private fun initListView() {
    listView.setStatus("这里还没有任何动态")
    listView.configureListView(TweetSingleUserAdapter(this), this, this)
  }

  /** init data */
  private fun initData() {
    // The first load goes through the list's refresh rather than calling loadData directly.
    listView.autoRefresh()
  }
}
