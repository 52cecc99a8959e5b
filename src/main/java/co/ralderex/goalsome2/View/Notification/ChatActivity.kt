/*
 * Runs a one-to-one chat screen with the user passed as JSON in the "receiver" intent extra.
 * onCreate parses that user, builds the refresh layout and a reversed message list, wires the
 * input listeners, then fills the adapter from local storage or from the server. Sent messages,
 * and messages arriving through EventBus while the screen is started, are inserted at adapter
 * index 0, which the reversed layout draws at the bottom. Text is submitted at once, while a
 * picked photo is first uploaded and submitted once a remote url comes back. Every step shares one
 * ChatMessageAdapter, whose messageList may be null until first filled.
 */
package co.ralderex.goalsome2.View.Notification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ChatMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.ChatMessage
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.ChatService
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.KeyboardDistanceManager
import co.ralderex.goalsome2.View.Common.UIHelper
import com.alibaba.fastjson.JSON
import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.scwang.smartrefresh.header.StoreHouseHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.tencent.android.tpush.XGPushManager
import kotlinx.android.synthetic.main.activity_chat.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnRefreshListener so that pulling the header goes to onRefresh, which loads older
 * messages.
 */
class ChatActivity : BaseActivity(), OnRefreshListener{

    /**
     * Set in onCreate before any init call, and every other method reads receiver.cloudId from it.
     */
    private lateinit var receiver: User
    /**
     * Passed to the image picker and matched again in onActivityResult.
     */
    private val REQUEST_CODE = 1024

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // Receiver
        val jsonString = intent.getStringExtra("receiver")
        receiver = JSON.parseObject(jsonString, User::class.java) ?: User()
        // Needs both a non-empty extra and a cloudId; otherwise the screen closes before any view
        // or listener is set up.
        if(jsonString.isNullOrEmpty() || receiver.cloudId == null) {
            UIHelper.showError(this,"找不到该用户")
            finish()
            return
        }
        // initView must run first because initListView installs the adapter that initData and
        // loadData cast.
        initView()
        initEvent()
        initData()
    }

    private fun initData() {
        val cloudId = receiver.cloudId
        // A missing local list, or one shorter than a full page, is treated as incomplete and
        // replaced by a full server load.
        val list = ChatService.fetchLocalMessageList(null, cloudId) ?: return loadData(true)
        if(list.size < ChatService.PAGE_SIZE) return loadData(true)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val messageAdapter = recyclerView.adapter as ChatMessageAdapter
        if (messageAdapter.messageList == null) {
            messageAdapter.messageList = ArrayList()
        }
        // Local messages go in at the front, ahead of any entry already added at index 0 before
        // this runs.
        messageAdapter.messageList!!.addAll(0, list)
        messageAdapter.notifyItemRangeInserted(0, list.size)
    }

    private fun loadData(isRefresh: Boolean) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // sinceTime is 0.0 for a refresh or an empty list, otherwise the createdAt of the last
        // element, which is the oldest entry and is drawn at the top of the reversed list.
        val messageAdapter = recyclerView.adapter as ChatMessageAdapter
        // sinceTime
        val sinceTime: Double =
                if (isRefresh) 0.0
                else if (BasicUtils.judgeNotNull(messageAdapter.messageList)) messageAdapter.messageList!!.lastOrNull()!!.createdAt
                else 0.0
        // loadData
        ChatService.downloadMessageList(this, sinceTime, receiver.cloudId) { list ->
            when {
                // ERROR
                list == null -> customRefreshLayout.finishRefresh(true)
                // SUCCESS but EMPTY
                list.isEmpty() -> {
                    // An empty result only stops the header animation and leaves the list
                    // untouched.
                    customRefreshLayout.finishRefresh(true)
                }
                // SUCCESS with list
                else -> {
                    // The page goes after what the list holds: on the first load only messages sent
                    // or received while it was pending, which are newer.
                    if (messageAdapter.messageList == null) messageAdapter.messageList = ArrayList()
                    // With 30 existing items and 10 new ones, start is 30, so positions 30 to 39
                    // are announced.
                    val start = messageAdapter.messageList!!.size
                    messageAdapter.messageList!!.addAll(list)
                    messageAdapter.notifyItemRangeInserted(start, list.size)
                    // Every branch calls finishRefresh, so the header never stays spinning.
                    customRefreshLayout.finishRefresh(true)
                }
            }
        }
    }

    /**
     * Pulling down passes false, so the request starts from the oldest message shown.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(false)
    }

    private fun initView() {
        navigationBar.configureTitle(receiver.username)
        // Complete-Btn
        navigationBar.hideCompleteBtn()
        // Back-Btn
        navigationBar.showBackBtn()
        navigationBar.setOnBarButtonClickedListener(this)
        // initListView
        initListView()
    }

    override fun onResume() {
        super.onResume()
        // Created on resume and removed on pause, so it only acts while the screen is visible.
        KeyboardDistanceManager.newInstance(this)
    }

    override fun onPause() {
        super.onPause()
        KeyboardDistanceManager.deInit()
    }

    private fun initListView() {
        customRefreshLayout.setPrimaryColorsId(android.R.color.transparent)
        customRefreshLayout.setRefreshHeader(StoreHouseHeader(this).initWithString("GOALSOME").setTextColor(
                ContextCompat.getColor(this, R.color.dark_blue)))
        customRefreshLayout.setRefreshFooter(ClassicsFooter(this))
        customRefreshLayout.setOnRefreshListener(this)
        // Only header refresh is used; the footer is set, but load-more stays off.
        customRefreshLayout.setEnableLoadMore(false)
        // newest message at the bottom
        val layoutManager = LinearLayoutManager(this)
        // Reversed, so index 0 is drawn at the bottom and the newest entry sits there.
        layoutManager.reverseLayout = true
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = ChatMessageAdapter(this, this.receiver)
        recyclerView.itemAnimator = DefaultItemAnimator()
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false // 取消局部刷新时的闪烁效果
    }

    private fun initEvent() {
        // cancel XG notifications
        XGPushManager.cancelAllNotifaction(this)
        // switch between text and photo button
        msgInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Trimming makes input that is only whitespace count as empty, so the photo button
                // shows.
                val contentString: String = msgInput.text.trim().toString()
                // 发送文字按钮
                if(contentString.isNotEmpty()) {
                    sendPhotoBtn.visibility = View.GONE
                    sendTextBtn.visibility = View.VISIBLE
                } else {
                    sendTextBtn.visibility = View.GONE
                    sendPhotoBtn.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(p0: Editable?) { }

        })
        // send on IME action or enter key
        msgInput.setOnEditorActionListener { _, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.keyCode && KeyEvent.ACTION_DOWN == keyEvent.action)) {
                // The send action goes through the text button, so the empty-message check also
                // applies here; returning true consumes the key.
                sendTextBtn.performClick()
                return@setOnEditorActionListener true
            }
            // Other editor actions are left to the default handling.
            false
        }
        // sendTextBtn
        sendTextBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val contentString: String = msgInput.text.trim().toString()
                if(contentString.isEmpty()) {
                    UIHelper.showError(this@ChatActivity,"不能发送空消息")
                    return
                }
                // A null photo url selects the text path in doSendMsg.
                doSendMsg(contentString, null)
            }
        })
        // sendPhotoBtn
        sendPhotoBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                doPickImage()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so chat events reach this screen only
        // while it is started.
        EventBus.getDefault().register(this)
    }

    /**
     * Each stop marks this receiver's notifications as read.
     */
    override fun onStop() {
        super.onStop()
        // EventBus注销
        EventBus.getDefault().unregister(this)
        // 更新Notification已读状态
        NotificationService.markIsReadByChatReceiver(receiver.cloudId)
    }

    // EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(chatMessageEvent: ChatMessageEvent) {
        // Events without a received message are ignored.
        if(chatMessageEvent.messageReceived == null) return
        // Only messages sent by the current receiver are shown; messages from other chats are
        // dropped here.
        if(chatMessageEvent.messageReceived!!.sender.cloudId == receiver.cloudId)
            addMessageToListTop(chatMessageEvent.messageReceived!!)
    }

    private fun doPickImage() {
        UIHelper.hideKeyboard(this)
        val config = BoxingConfig(BoxingConfig.Mode.SINGLE_IMG).withMediaPlaceHolderRes(R.color.grey)
        // The picked image comes back through onActivityResult with REQUEST_CODE.
        Boxing.of(config).withIntent(this, BoxingActivity::class.java).start(this, REQUEST_CODE)
    }

    private fun doSubmitMsg(message: ChatMessage) {
        val call = ApiClient.chatApiServices.send(JSON.toJSONString(message))
        call.enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                // On failure the message stays in the list; only an error is shown.
                UIHelper.showError(this@ChatActivity,t.toString())
            }
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                // A null body, a non-ok result or missing data counts as failure, and the server's
                // msg is shown when a body exists.
                if(result == null || !result.isOk() || result.data == null ) {
                    if (result != null) UIHelper.showError(this@ChatActivity, result.msg)
                    else UIHelper.showError(this@ChatActivity, "无法访问格式网络")
                    return
                }
                // The server copy is stored under the receiver, while the entry already in the
                // list is left as built locally.
                val serverMessage = JSON.parseObject(result.data, ChatMessage::class.java)
                ChatService.saveMessage(serverMessage, receiver.cloudId)
                // Hides the loading view shown by the photo path; the text path shows none.
                UIHelper.hideLoading()
            }
        })
    }

    private fun addMessageToListTop(message: ChatMessage) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val messageAdapter = recyclerView!!.adapter as ChatMessageAdapter
        if (messageAdapter.messageList == null) {
            messageAdapter.messageList = ArrayList()
        }
        // Index 0 holds the newest message, matching the reversed layout.
        messageAdapter.messageList!!.add(0, message)
        messageAdapter.notifyItemInserted(0)
        // Position 0 is the bottom of the reversed list, so this scrolls to the new message.
        recyclerView.smoothScrollToPosition(0)
    }

    private fun doSendMsg(content: String?, photoUrl: String?) {
        // The message is built and shown before the server confirms it.
        val newMessage = ChatService.getNewMessage(content, photoUrl, receiver.cloudId)
        addMessageToListTop(newMessage)
        if(content != null) {
            // Clearing the input also fires the text watcher, which swaps back to the photo
            // button.
            msgInput.setText("")
            doSubmitMsg(newMessage)
        }
        else {
            UIHelper.showLoading(this,"图片上传中...")
            // photoUrl is set here because the null-content path is only reached from
            // onActivityResult.
            ChatService.upload(photoUrl!!){ url ->
                if (url == null) UIHelper.showError(this,"图片上传失败")
                else {
                    // The local file url is replaced by the uploaded url before submitting.
                    newMessage.photoUrl = url
                    doSubmitMsg(newMessage)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker returns without sending.
        if (resultCode == Activity.RESULT_CANCELED) return
        if (requestCode == REQUEST_CODE) {
            val mediaList = Boxing.getResult(data)
            if (mediaList != null && mediaList.size > 0) {
                val media = mediaList[0]
                doSendMsg(null, "file://" + media.path)
            }
        }
    }

}
