/*
 * Shows the community tweet feed inside a refreshable list whose adapter is a TweetAdapter. A
 * pull-to-refresh reloads from the start, while load-more asks the tweet API for entries older
 * than the last tweet held. Each response either replaces or extends the adapter's tweetList and
 * then ends the matching refresh or load-more animation. While attached to a window, the view
 * listens on EventBus and reloads on a new tweet or drops a deleted one.
 */
package co.ralderex.goalsome2.View.Tweet

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TweetMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.R

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_community_tweet.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunityTweetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr), OnRefreshListener, OnLoadMoreListener {

    /**
     * initView sets up the list before the first load, because the response handlers cast
     * listView.adapter to TweetAdapter.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_community_tweet, this, true)
        initView()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        this.loadData(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        this.loadData(true)
    }

    private fun initView() {
        initListView()
        this.loadData(true)
    }

    fun viewDidVisible() {
        listView.lazyLoaded()
    }

    private fun loadData(isRefresh: Boolean) {
        // The timestamp acts as a paging cursor. A refresh sends 0.0, and load-more sends the
        // createdAt of the last tweet held, or 0.0 when the list is null or empty.
        val lastTimestampNext = if (isRefresh) 0.0 else {
            val adapter = listView.adapter as TweetAdapter
            if (adapter.tweetList != null && adapter.tweetList!!.size > 0) adapter.tweetList!!.last().createdAt else 0.0
        }
        ApiClient.tweetApiServices.all(lastTimestampNext, null, null).enqueue(object : Callback<ApiResult> {
            // On a network failure only the running animation is ended, and the rows already shown
            // stay unchanged.
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                if (isRefresh) this@CommunityTweetView.listView.finishRefresh()
                else this@CommunityTweetView.listView.finishLoadMore()
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk()) {
                    if (isRefresh) {
                        val tweetAdapter = this@CommunityTweetView.listView.adapter as TweetAdapter
                        // A refresh replaces the whole list. The as? cast yields null when the
                        // parsed result is not an ArrayList, which leaves tweetList null.
                        tweetAdapter.tweetList = JSON.parseArray(result.data, Tweet::class.java) as? ArrayList<Tweet>
                        tweetAdapter.notifyDataSetChanged()
                        this@CommunityTweetView.listView.finishRefresh()
                    } else {
                        val tweets = JSON.parseArray(result.data, Tweet::class.java) as ArrayList<Tweet>
                        val tweetAdapter = this@CommunityTweetView.listView.adapter as TweetAdapter
                        if (tweets.size > 0) {
                            // New rows go after the existing ones. For example, 20 held and 10
                            // received notifies an insert at 20 with a count of 10, which gives
                            // rows 20 to 29.
                            val insertStartIndex = tweetAdapter.tweetList!!.size
                            tweetAdapter.tweetList!!.addAll(tweets)
                            tweetAdapter.notifyItemRangeInserted(insertStartIndex, tweets.size)
                            this@CommunityTweetView.listView.finishLoadMore()
                        } else {
                            // An empty page marks the footer as having no more data, and further
                            // load-more pulls stay blocked until a refresh resets that state.
                            this@CommunityTweetView.listView.finishLoadMoreWithNoMoreData()
                        }
                    }
                } else {
                    // A null body or a result that is not OK ends the animation the same way a
                    // failure does.
                    if (isRefresh) this@CommunityTweetView.listView.finishRefresh()
                    else this@CommunityTweetView.listView.finishLoadMore()
                }
            }
        })
    }

    private fun initListView() {
        this.listView.setStatus("点击重新加载动态")
        this.listView.configureListView(TweetAdapter(context), this, this)
    }

    private fun deleteFromList(tweetId: Long) {
        if (tweetId > 0) {
            val adapter = this@CommunityTweetView.listView.adapter as TweetAdapter
            if (BasicUtils.judgeNotNull(adapter.tweetList)) {
                var index = 0
                // The loop removes the first tweet with a matching cloudId and breaks right away.
                // Going on iterating after removeAt would hit a list changed under its iterator.
                // Ids of zero or below are ignored.
                for (tweet in adapter.tweetList!!) {
                    if (tweet.cloudId == tweetId) {
                        adapter.tweetList!!.removeAt(index)
                        adapter.notifyItemRemoved(index)
                        break
                    }
                    index++
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is tied to window attachment, so events only reach a view that is on
        // screen, and detaching unregisters it again.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers events on the main thread, which adapter notifications require. A
     * new-tweet event takes precedence over a delete id carried in the same event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: TweetMessageEvent) {
        if (event.hasNewTweet) this.loadData(true)
        else if (event.deleteTweetId > 0) this.deleteFromList(event.deleteTweetId)
    }
}
