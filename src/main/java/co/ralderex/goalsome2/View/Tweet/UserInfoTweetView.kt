/*
 * Shows one user's tweets in a list that supports pull-to-refresh and load-more, and needs that
 * user at construction, so it can only be created from code. The view inflates the shared
 * refresh/load-more layout and registers itself as both the refresh listener and the load-more
 * listener. Both gestures go through loadData, which asks the tweet API for that user's tweets
 * from a cursor. A refresh replaces the adapter's list, and a load-more appends to it. The cursor
 * is the createdAt of the last tweet held, so paging relies on the adapter's list keeping the
 * order the server sent.
 */
package co.ralderex.goalsome2.View.Tweet

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_refresh_loadmore_list.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@SuppressLint("ViewConstructor")
class UserInfoTweetView @JvmOverloads constructor(private val user: User, context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), OnRefreshListener, OnLoadMoreListener {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_refresh_loadmore_list, this)
        initView()
    }
    private fun initView() { initListView()
        // This runs after configureListView so that the adapter and both listeners are set before
        // the first refresh is asked for.
        this.listView.autoRefresh()
    }
    private fun initListView() { listView.setStatus("ta还没有任何动静")
        // The view passes itself twice, once as the refresh listener and once as the load-more
        // listener, which routes both gestures to loadData.
        this.listView.configureListView(TweetSingleUserAdapter(context), this, this) }
    private fun loadData(isRefresh:Boolean) {
        // A refresh starts from cursor 0. A load-more sends the last tweet's createdAt, for
        // example 1500.0. A null or empty list falls back to 0, the same as a refresh.
        val lastTweetTime: Double = if (isRefresh){0.0} else {
            val tweetList = (listView.adapter as TweetSingleUserAdapter).tweetList
            if (tweetList != null && tweetList.size > 0) { tweetList.last().createdAt } else { 0.0 }
        }
        // The null middle argument is left unset, and user.cloudId limits results to this one
        // user.
        ApiClient.tweetApiServices.all(lastTweetTime, null, user.cloudId).enqueue(object: Callback<ApiResult>{
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, t.toString())
                // Every path must end the indicator that matches the request, or the list would
                // stay in its refreshing or loading state.
                if (isRefresh){ this@UserInfoTweetView.listView.finishRefresh() } else { this@UserInfoTweetView.listView.finishLoadMore() }
            } override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk){
                    val tweetAdapter = listView.adapter as TweetSingleUserAdapter
                    if (isRefresh) {
                        // The safe cast gives a null list if the parsed result is not an
                        // ArrayList, and the next load-more then falls back to cursor 0.
                        tweetAdapter.tweetList = JSON.parseArray(result.data, Tweet::class.java) as? ArrayList<Tweet>
                        tweetAdapter.notifyDataSetChanged()
                        listView.finishRefresh()
                        return
                    }
                    // A load-more page is appended to the existing list rather than replacing it.
                    val newTweetList = JSON.parseArray(result.data, Tweet::class.java) as ArrayList<Tweet>
                    if (newTweetList.size > 0) {
                        val insertStart = tweetAdapter.tweetList!!.size
                        tweetAdapter.tweetList!!.addAll(newTweetList)
                        tweetAdapter.notifyItemRangeInserted(insertStart, newTweetList.size)
                        listView.finishLoadMore()
                        return
                    }
                    // An OK response with an empty page marks the list as having no more data.
                    listView.finishLoadMoreWithNoMoreData()
                    return
                }
                // A null body or a non-OK result only ends the indicator and shows no error.
                if (isRefresh){ listView.finishRefresh() } else { listView.finishLoadMore() }
            }
        })
    }
    override fun onLoadMore(refreshLayout: RefreshLayout) { loadData(false) }
    override fun onRefresh(refreshLayout: RefreshLayout) { loadData(true) }
}
