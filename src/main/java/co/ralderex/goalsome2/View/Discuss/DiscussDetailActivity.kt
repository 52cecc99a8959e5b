/*
 * Shows one discussion post with its comments and agreements, lets the user reply to the post or
 * to a commenter, and offers report and delete actions from the navigation bar menu. The post
 * arrives as a JSON string extra and is parsed once in onCreate. An automatic refresh then calls
 * loadData, which hands the post to the adapter and fetches comments and agreements from the API.
 * Tapping a comment sets receiver, which the send path and the back handling both read.
 * doSendComment adds the new comment to the list at once and then clears the reply state.
 */
package co.ralderex.goalsome2.View.Discuss

import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.DiscussUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Comment
import co.ralderex.goalsome2.Model.Entity.Temporary.CommentsAgreements
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.DiscussService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.KeyboardDistanceManager
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.header.StoreHouseHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem

import kotlinx.android.synthetic.main.activity_discuss_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiscussDetailActivity : BaseActivity(),
    DiscussDetailAdapter.OnClickDiscussCommentItemListener,
    OnRefreshListener {
    /**
     * Set only in onCreate when the extra is present. Otherwise the activity finishes before
     * initView wires any listener, so the methods that read it do not run with it unset.
     */
    lateinit var discuss: Discuss
    /**
     * Built on the first tap of the navigation bar's complete button and reused afterwards, so its
     * items reflect the owner check made at that first tap.
     */
    var moreMenu: PowerMenu? = null
    /**
     * User being replied to. Null means a plain comment on the post. It is passed to createComment
     * when sending and reset by clearReply.
     */
    private var receiver: User? = null
    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discuss_detail)
        val discussString = intent.getStringExtra("discuss")
        if (BasicUtils.judgeNotNull(discussString)) {
            discuss = JSON.parseObject(discussString, Discuss::class.java)
            initView()
            // autoRefresh fires onRefresh, which is the first data load. It must come after
            // initView, because initListView registers this activity as the refresh listener and
            // installs the adapter that loadData casts.
            customRefreshLayout.autoRefresh()
        } else {
            UIHelper.showError(this, "找不到该帖子")
            finish()
        }
    }

    override fun onComplete() {
        if (moreMenu == null) {
            val items: MutableList<PowerMenuItem> = ArrayList()
            items.add(PowerMenuItem("举报帖子", false))
            // The delete item is added only when the post's author cloudId equals the current
            // user's. This assumes a logged-in user, since current is force-unwrapped.
            if (discuss.user.cloudId == UserUtils.current!!.cloudId) {
                items.add(PowerMenuItem("删除帖子", false))
            }
            moreMenu = UIHelper.getPowerMenu(this).addItemList(items)
                .setOnMenuItemClickListener { position, item ->
                    if (item.title == "删除帖子") {
                        AlertDialog.Builder(this)
                            .setMessage("确定删除该帖子么?该操作不可撤销")
                            .setPositiveButton("删除") { dialog, which ->
                                DiscussService.delete(this, discuss) {
                                    // The activity closes only when the service reports success.
                                    // On failure the screen stays open.
                                    if (it) {
                                        finish()
                                    }
                                }
                            }.setNegativeButton("取消", null).show()
                    } else if (item.title == "举报帖子") {
                        AlertDialog.Builder(this)
                            .setMessage("这是一条不合适出现在狗剩的帖子吗")
                            .setPositiveButton("举报") { dialog, which ->
                                DiscussService.report(this, discuss) {

                                }
                            }.setNegativeButton("取消", null).show()
                    }
                    // The menu is dismissed after any item is chosen, before the confirmation
                    // dialog is answered.
                    moreMenu!!.dismiss()
                }.build()
        }
        moreMenu!!.showAsDropDown(navigationBar.findViewById(R.id.completeBtn))
    }

    private fun initView() {
        navigationBar.setOnBarButtonClickedListener(this)
        navigationBar.configureTitle("帖子详情")
        navigationBar.showBackBtn()
        navigationBar.configureCompleteIcon(R.drawable.bgr_menu)
        val padding = BasicUiUtils.dip2px(this, 11F)
        navigationBar.configureCompleteIconPadding(padding, padding, padding, padding)
        //初始化列表
        initListView()
        //绑定事件
        initEvent()
    }

    override fun onClick(comment: Comment, position: Int) {

        // A new target, or a different sender from the current receiver, resets the input through
        // replyTo. Tapping the same sender again keeps the draft text. For example, tapping A and
        // typing "hi", then tapping A again, keeps "hi", while tapping B clears it.
        if (receiver == null) {
            replyTo(comment, position)
        } else if (receiver!!.cloudId != comment.sender.cloudId) {
            replyTo(comment, position)
        }
        UIHelper.openKeyboard(this@DiscussDetailActivity, commentInput)
        // The 900 ms delay lets the scroll run after the keyboard has had time to open, so the
        // tapped row ends up in view above it.
        Handler().postDelayed({
            recyclerView.smoothScrollToPosition(position)
        }, 900)
    }

    private fun replyTo(comment: Comment, position: Int) {
        receiver = comment.sender
        // The hint shows who is being replied to, and the text is wiped so a draft meant for
        // someone else is not sent to the new receiver.
        commentInput.hint = "回复 ${receiver!!.username}.."
        commentInput.setText("")
    }

    private fun clearReply() {
        commentInput.clearFocus()
        receiver = null
        commentInput.hint = "输入你的评论"
        commentInput.setText("")
    }

    override fun onResume() {
        super.onResume()
        // A new instance is created on every resume and matched by deInit on every pause.
        KeyboardDistanceManager.newInstance(this)
    }

    override fun onPause() {
        super.onPause()
        KeyboardDistanceManager.deInit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first discards a draft or reply target and only leaves the screen when both are
        // already empty. onBackPressed applies the same test.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
            (commentInput.text.isNotEmpty() || receiver != null)
        ) {
            clearReply()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        if (commentInput.text.isNotEmpty() || receiver != null) {
            clearReply()
        } else super.onBackPressed()
    }

    private fun initListView() {
        // A transparent primary colour leaves the header text colour set below as the only visible
        // colour.
        customRefreshLayout.setPrimaryColorsId(android.R.color.transparent)
        customRefreshLayout.setRefreshHeader(
            StoreHouseHeader(this)
                .initWithString("GOALSOME")
                .setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.dark_blue
                    )
                )
        )
        customRefreshLayout.setOnRefreshListener(this)
        // Only pull-to-refresh is used, and all comments come from the single refresh request.
        customRefreshLayout.setEnableLoadMore(false)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = DiscussDetailAdapter(this)
        adapter.onClickDiscussCommentItemListener = this
        recyclerView.adapter = adapter
        // DefaultItemAnimator is a SimpleItemAnimator, so the cast holds. Turning off change
        // animations stops rows from cross-fading when the adapter updates them in place.
        recyclerView.itemAnimator = DefaultItemAnimator()
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private fun loadData(isRefresh: Boolean) {

        if (isRefresh) { //刷新则重新获取数据
            val adapter = recyclerView.adapter as DiscussDetailAdapter
            // The post is handed to the adapter before the request, so its content shows while
            // comments and agreements load.
            adapter.configureDiscuss(discuss)
            ApiClient.discussApiServices.commentsAgreements(discuss.cloudId)
                .enqueue(object : Callback<ApiResult> {
                    override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                        UIHelper.showError(this@DiscussDetailActivity, t.toString())
                        customRefreshLayout.finishRefresh(false)
                    }

                    override fun onResponse(
                        call: Call<ApiResult>?,
                        response: Response<ApiResult>?
                    ) {
                        val apiResult: ApiResult? = response?.body()
                        // Comparing with true treats a null body the same as a failed result.
                        if (apiResult?.isOk == true) {
                            adapter.configureCommentsAgreements(
                                JSON.parseObject(
                                    apiResult.data,
                                    CommentsAgreements::class.java
                                )
                            )
                            // Every branch calls finishRefresh, so the refresh header never stays
                            // spinning. A true or false argument marks whether the refresh
                            // succeeded.
                            customRefreshLayout.finishRefresh(true)
                        } else if (apiResult != null) {
                            customRefreshLayout.finishRefresh(false)
                            UIHelper.showError(
                                this@DiscussDetailActivity,
                                apiResult.msg
                            )
                        } else {
                            // A null body means the response carried no parsable ApiResult, for
                            // example a non-2xx reply from Retrofit.
                            customRefreshLayout.finishRefresh(false)
                            UIHelper.showError(
                                this@DiscussDetailActivity,
                                "无法访问格式网络"
                            )
                        }
                    }
                })
        }
    }

    private fun initEvent() {
        sendBtn.setOnClickListener { doSendComment() }
        // The IME send or done action, or an Enter key press, goes through sendBtn.performClick,
        // so the keyboard and the button share doSendComment. Returning true consumes the event.
        // Key-up Enter events and other actions fall through with false.
        commentInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_DONE
                || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode
                && event.action == KeyEvent.ACTION_DOWN
            ) {
                sendBtn.performClick()
                return@setOnEditorActionListener true
            }
            false
        }
    }

    private fun doSendComment() {
        val comment: Comment? = DiscussUtils.createComment(
            this,
            commentInput.text.toString(),
            discuss,
            receiver
        )
        // When createComment returns null, nothing is sent and the input is left untouched.
        if (comment != null) {
            UIHelper.hideKeyboard(this)
            // The request is only queued here. The comment is appended to the adapter right after,
            // before any answer arrives, and the callbacks only report errors.
            ApiClient.discussApiServices.sendComment(JSON.toJSONString(comment))
                .enqueue(object : Callback<ApiResult> {
                    override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                        UIHelper.showError(this@DiscussDetailActivity, t.toString())
                    }

                    override fun onResponse(
                        call: Call<ApiResult>?,
                        response: Response<ApiResult>?
                    ) {
                        val apiResult: ApiResult? = response?.body()
                        if (apiResult?.isOk == true) {

                        } else if (apiResult != null) {
                            UIHelper.showError(
                                this@DiscussDetailActivity,
                                apiResult.msg
                            )
                        } else {
                            //todo 也许加上移除刚刚添加上去视图动画会更好
                            UIHelper.showError(
                                this@DiscussDetailActivity,
                                "无法访问格式网络"
                            )
                        }
                    }
                })
            (recyclerView.adapter as DiscussDetailAdapter).addComment(comment)
            // Clearing after the send drops the reply target, so the next comment goes to the post
            // unless another comment is tapped.
            clearReply()
            // The scroll target depends on the agreement count. With agreeCount 2 it scrolls to
            // position 3, and with 0 it scrolls to position 1. The 300 ms delay gives addComment's
            // insertion time to land first.
            val toPosition = if (discuss.agreeCount > 0) 3 else 1
            Handler().postDelayed({
                recyclerView.smoothScrollToPosition(toPosition)
            }, 300)
        }
    }
}
