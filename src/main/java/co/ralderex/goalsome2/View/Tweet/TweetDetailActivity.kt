/*
 * Shows a single tweet, passed in as a JSON "tweet" intent extra, together with its comments and
 * agreements in a TweetDetailAdapter, and lets the user comment on it or reply to a comment.
 * onCreate parses the tweet and sets up the navigation bar, the refresh layout and the list, then
 * calls autoRefresh, which leads to onRefresh and loadData(true) to fetch comments and agreements.
 * The receiver field holds the shared reply state: onClick sets it through replyTo, doSendComment
 * passes it to TweetUtils.createComment, and clearReply resets it, as does a back press. The
 * navigation bar's right-hand button opens a menu, built on first use, for reporting or deleting
 * the tweet.
 */
package co.ralderex.goalsome2.View.Tweet

import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.TweetUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Comment
import co.ralderex.goalsome2.Model.Entity.Temporary.CommentsAgreements
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.TweetService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.KeyboardDistanceManager
import co.ralderex.goalsome2.View.Common.TopNavigationBar
import co.ralderex.goalsome2.View.Common.UIHelper
import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.header.StoreHouseHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * initView registers this activity as the navigation bar's button listener, and initListView
 * registers it for refresh and for the adapter's comment taps.
 */
class TweetDetailActivity : BaseActivity(), OnRefreshListener, OnLoadMoreListener, TweetDetailAdapter.OnClickTweetCommentItemListener {

    /**
     * Assigned only in onCreate from the intent extra; when the extra is missing the activity
     * finishes and returns before any other method reads it.
     */
    private lateinit var tweet: Tweet
    /**
     * Built on the first onComplete and then reused, so its items reflect the ownership check made
     * at that first open.
     */
    private var moreMenu: PowerMenu? = null

    /**
     * Reached from the autoRefresh in onCreate and from pull-to-refresh.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(true)
    }

    /**
     * Load-more is disabled in initListView, and loadData only acts when isRefresh is true, so
     * this path fetches nothing.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(false)
    }

    override fun onComplete() {
        if (moreMenu == null) {
            val deleteMsg: String
            // createdAt is in seconds and DateUtils.isToday takes milliseconds, so 1,000,000 s
            // becomes 1,000,000,000 ms; a tweet from today gets the stronger warning about today's
            // check-in for that item.
            if (DateUtils.isToday(tweet.createdAt.toLong() * 1000)) {
                deleteMsg = "删除动态不影响积分，但今天该项目将不能再次打卡"
            } else {
                deleteMsg = "删除动态不会影响积分，确认继续？"
            }

            val items = ArrayList<PowerMenuItem>()
            items.add(PowerMenuItem("举报动态", false))
            // The delete item is offered only when the tweet's author cloudId equals the current
            // user's, and a current user is assumed to exist.
            if (tweet.user.cloudId == UserUtils.getCurrent()!!.cloudId) {
                items.add(PowerMenuItem("删除动态", false))
            }

            moreMenu = UIHelper.getPowerMenu(this).addItemList(items)
                    .setOnMenuItemClickListener(object : OnMenuItemClickListener<PowerMenuItem> {
                        override fun onItemClick(position: Int, item: PowerMenuItem?) {
                            // Items are told apart by their title text, so these strings must
                            // match the titles added above.
                            if (item!!.title == "删除动态") {
                                AlertDialog.Builder(this@TweetDetailActivity).setMessage(deleteMsg)
                                        .setPositiveButton("删除") { dialogInterface, i ->
                                            TweetService.deleteTweet(this@TweetDetailActivity, tweet, { success ->
                                                if (success) {
                                                    // The screen closes only after the service reports a
                                                    // successful delete; on failure it stays open.
                                                    finish()
                                                }
                                            })
                                        }.setNegativeButton("取消", null).show()
                            } else if (item.title == "举报动态") {
                                AlertDialog.Builder(this@TweetDetailActivity).setMessage("这是一条不合适出现在狗剩的动态吗")
                                        .setPositiveButton("举报") { dialogInterface, i ->
                                            TweetService.reportTweet(this@TweetDetailActivity, tweet, { done -> })
                                        }.setNegativeButton("取消", null).show()
                            }
                            // Runs after either choice, so the menu closes while its confirmation
                            // dialog stays up.
                            moreMenu!!.dismiss()
                        }
                    }).build()
        }

        // Anchored below the navigation bar's complete button.
        moreMenu!!.showAsDropDown((this.findViewById(R.id.navigationBar) as TopNavigationBar).findViewById<ImageButton>(R.id.completeBtn))

    }

    /**
     * Tapping a comment makes its sender the reply target; tapping again on a comment from the
     * current target skips replyTo, so the draft text is kept.
     */
    override fun onClick(comment: Comment, position: Int) {
        if (receiver == null) {
            replyTo(comment, position)
        } else {
            if (receiver!!.cloudId != comment.sender.cloudId) {
                replyTo(comment, position)
            }
        }
        UIHelper.openKeyboard(this, (findViewById(R.id.commentInput) as EditText))

        // The scroll runs 900 ms later, after the keyboard has had time to open, so the tapped
        // comment ends up in view.
        Handler().postDelayed({ (findViewById(R.id.recyclerView) as RecyclerView).smoothScrollToPosition(position) }, 900)
    }

    /**
     * Switches the input to reply mode: sets receiver, shows the sender's username in the hint and
     * empties any draft.
     */
    private fun replyTo(comment: Comment, position: Int) {
        this.receiver = comment.sender
        (findViewById(R.id.commentInput) as EditText).hint = "回复 ${receiver!!.username}.."
        ; (findViewById(R.id.commentInput) as EditText).setText("")
    }

    /**
     * Returns the input to a plain comment on the tweet: no focus, no receiver, the default hint
     * and empty text.
     */
    private fun clearReply() {
        (findViewById(R.id.commentInput) as EditText).clearFocus()
        this.receiver = null
        (findViewById(R.id.commentInput) as EditText).hint = "输入你的评论"
        ; (findViewById(R.id.commentInput) as EditText).setText("")
    }

    /**
     * Reply target for the next comment; null means the comment addresses the tweet itself.
     */
    private var receiver: User? = null;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tweet_detail)

        // The tweet arrives as a JSON string and is parsed with fastjson.
        val tweetStr = intent.getStringExtra("tweet")
        if (BasicUtils.judgeNotNull(tweetStr)) {
            tweet = JSON.parseObject(tweetStr, Tweet::class.java)
        }
        else {
            // Without a tweet nothing can be shown, so the activity finishes and returns before
            // initView, which would touch the unset tweet.
            UIHelper.showError(this, "找不到该动态")
            finish()
            return
        }


        // The adapter must exist before autoRefresh fires, because loadData casts the
        // RecyclerView's adapter to TweetDetailAdapter.
        initView()
        initEvent()

        (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).autoRefresh()
    }

    /**
     * The send button and the keyboard's send, done or Enter key all lead to doSendComment.
     */
    private fun initEvent() {
        (findViewById(R.id.sendBtn) as Button).setOnClickListener { doSendComment() }
        (findViewById(R.id.commentInput) as EditText).setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.keyCode && keyEvent.action == KeyEvent.ACTION_DOWN) {
                (findViewById(R.id.sendBtn) as Button).performClick()
                // Returning true consumes the action, so the EditText does no further handling of
                // Enter.
                return@setOnEditorActionListener true
            }
            // Other editor actions fall through to default handling.
            false
        }
    }

    /**
     * With a draft or a reply target present, the back key clears the reply instead of leaving the
     * screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((findViewById(R.id.commentInput) as EditText).text.length > 0 || receiver != null) {
                clearReply()
                // Returns without calling super, so the default handling of this key press is
                // skipped.
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Uses the same rule as onKeyDown for back presses that arrive by this route.
     */
    override fun onBackPressed() {
        if ((findViewById(R.id.commentInput) as EditText).text.length > 0 || receiver != null) {
            clearReply()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The comment is built from the input text, the tweet and the receiver; when createComment
     * returns null, nothing is sent and the input is left as it is.
     */
    private fun doSendComment() {
        val comment = TweetUtils.createComment(this@TweetDetailActivity, (findViewById(R.id.commentInput) as EditText).text.toString(), tweet, receiver)
        if (comment == null) return

        UIHelper.hideKeyboard(this)

        // Sent asynchronously as JSON while the comment is added to the list straight away below.
        ApiClient.tweetApiServices.sendComment(JSON.toJSONString(comment)).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                // Success needs no extra work, since the comment is already in the adapter.
                if (result != null && result.isOk) {
                } else {
                    if (result != null) {
                        UIHelper.showError(this@TweetDetailActivity, result.msg)
                    } else {
                        // A null body covers responses that Retrofit could not deliver as a parsed
                        // ApiResult, such as unsuccessful HTTP codes.
                        UIHelper.showError(this@TweetDetailActivity, "无法访问格式网络")
                    }
                }
            }

            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                // Transport failures show the throwable's text.
                UIHelper.showError(this@TweetDetailActivity, t.toString())
            }

        })

        (findViewById(R.id.recyclerView) as RecyclerView).adapter.let {
            (it as TweetDetailAdapter).addComment(comment)
        }

        // Clearing after the send keeps the next comment from going to the same receiver.
        clearReply()

        // Scrolls to adapter position 1 after 300 ms, which gives the keyboard time to hide and
        // the list time to update.
        Handler().postDelayed({ (findViewById(R.id.recyclerView) as RecyclerView).smoothScrollToPosition(1) }, 300)
    }

    private fun initView() {
        (findViewById(R.id.navigationBar) as TopNavigationBar).setOnBarButtonClickedListener(this)
        (findViewById(R.id.navigationBar) as TopNavigationBar).configureTitle("动态详情")
        (findViewById(R.id.navigationBar) as TopNavigationBar).configureCompleteIcon(R.drawable.bgr_menu)
        // 11 dp is converted to pixels for the screen density and used as equal padding on all
        // four sides of the menu icon.
        val iconPadding = BasicUiUtils.dip2px(this, 11f)
        (findViewById(R.id.navigationBar) as TopNavigationBar).configureCompleteIconPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        (findViewById(R.id.navigationBar) as TopNavigationBar).showBackBtn()

        // Must run before autoRefresh in onCreate.
        initListView()
    }

    override fun onResume() {
        super.onResume()
        // Created on resume and released in onPause, so it is active only while this screen is in
        // the foreground.
        KeyboardDistanceManager.newInstance(this)
    }

    override fun onPause() {
        super.onPause()
        KeyboardDistanceManager.deInit()
    }

    /**
     * Sets up the transparent refresh layout with a StoreHouseHeader, routes pull-to-refresh to
     * this activity and disables load-more.
     */
    private fun initListView() {
        (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).setPrimaryColorsId(android.R.color.transparent)
        (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).setRefreshHeader(StoreHouseHeader(this).initWithString("GOALSOME").setTextColor(ContextCompat.getColor(this, R.color.dark_blue)))
        (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).setOnRefreshListener(this)
        (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).setEnableLoadMore(false)

        (findViewById(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById(R.id.recyclerView) as RecyclerView).adapter = TweetDetailAdapter(this).apply {
            // Comment taps in the adapter come back to onClick.
            onClickTweetCommentItemListener = this@TweetDetailActivity
        }
        (findViewById(R.id.recyclerView) as RecyclerView).itemAnimator = DefaultItemAnimator()
        ((findViewById(R.id.recyclerView) as RecyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

    }

    /**
     * Only a refresh does any work: it reloads the header from the tweet, then fetches comments
     * and agreements.
     */
    private fun loadData(isRefresh: Boolean) {
        if (isRefresh) {
            (findViewById(R.id.recyclerView) as RecyclerView).adapter.let {
                val adapter = it as TweetDetailAdapter
                // The header is shown at once from the intent data, before the network answers.
                adapter.configureTweet(tweet)
                ApiClient.tweetApiServices.commentsAgreements(tweet.cloudId).enqueue(object : Callback<ApiResult> {
                    override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                        val result = response?.body()
                        if (result != null && result.isOk) {
                            // result.data is parsed as CommentsAgreements JSON and handed to the
                            // adapter.
                            adapter.configureCommentsAgreements(JSON.parseObject(result.data, CommentsAgreements::class.java))
                            (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).finishRefresh(true)
                        } else {
                            // Every failure path calls finishRefresh(false), so the refresh
                            // indicator always stops.
                            if (result != null) {
                                (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).finishRefresh(false)
                                UIHelper.showError(this@TweetDetailActivity, result.msg)
                            } else {
                                (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).finishRefresh(false)
                                UIHelper.showError(this@TweetDetailActivity, "无法访问格式网络")
                            }
                        }
                    }

                    // A transport failure also ends the refresh as unsuccessful.
                    override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                        UIHelper.showError(this@TweetDetailActivity, t.toString())
                        (findViewById(R.id.customRefreshLayout) as SmartRefreshLayout).finishRefresh(false)
                    }

                })
            }
        }

    }
}
