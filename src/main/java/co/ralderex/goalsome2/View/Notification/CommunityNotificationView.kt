/*
 * Shows two sources in one refreshable list: unread notifications of the other kind (or the latest
 * one when none are unread) and chat conversations. Conversations come from local storage first.
 * If there are none, an automatic refresh downloads them. Each conversation's unread count and
 * last message are rebuilt from the unread chat-message notifications before the adapter gets it.
 * While the view is attached, bus events update the adapter in place or reload everything.
 */
package co.ralderex.goalsome2.View.Notification

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.NotificationMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Conversation
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification
import co.ralderex.goalsome2.Model.Service.ChatService
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.RefreshLayoutWithEmptyView

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_community_notification.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommunityNotificationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), OnRefreshListener {

    /**
     * The layout must be inflated before initView, because initView reaches listView through the
     * inflated layout. The adapter must be set before loadData casts and fills it.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_community_notification, this)
        initView()
        loadData()
    }

    private fun initView() {
        initListView()
    }

    /**
     * Also runs again on the all-downloaded event, so every call replaces what the adapter shows.
     */
    private fun loadData() {
        val otherNotificationList: List<GSNotification>? = NotificationService.fetchUnReadOtherNotificationList()
        if (BasicUtils.judgeNotNull(otherNotificationList)) {
            (listView.adapter as CommunityNotificationAdapter).configureNotificationList(otherNotificationList as ArrayList<GSNotification>)
        } else {
            // With no unread items, the single latest notification is still shown, so this section
            // does not look empty.
            val gsNotification: GSNotification? = NotificationService.getLastOtherNotification()
            if (gsNotification != null) {
                val array = java.util.ArrayList<GSNotification>()
                array.add(gsNotification)
                (listView.adapter as CommunityNotificationAdapter).configureNotificationList(array)
            }
        }
        val conversationList: List<Conversation>? = ChatService.fetchLocalConversationList()
        if (BasicUtils.judgeNotNull(conversationList) && null != conversationList) {
            addConversationToList(conversationList)
        } else {
            // An empty or missing local list starts a pull refresh, which lands in onRefresh and
            // downloads from the server.
            listView.autoRefresh()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // finishRefresh runs whether or not the download returned data, so the refresh indicator
        // always stops once the callback fires.
        ChatService.downloadMyConversationList(context) { it ->
            if (BasicUtils.judgeNotNull(it) && null != it) {
                addConversationToList(it)
            }
            listView.finishRefresh()
        }
    }

    /**
     * Rebuilds unread counts from scratch rather than adding to stored values. For example, three
     * unread chat notifications whose conversationId equals conversation A's cloudId give A an
     * unReadCount of 3. A's lastMessage becomes the newest of those messages if it is newer than
     * the current one.
     */
    private fun addConversationToList(conversationList: List<Conversation>) {
        val gsNotificationList = NotificationService.fetchUnReadChatMessageNotificationList()
        if (conversationList.isNotEmpty()) {
            for (conversation in conversationList) {
                // Reset first, so counts left over from an earlier pass are not added to.
                conversation.unReadCount = 0
                gsNotificationList?.let {
                    for (gsNotification in it) {
                        if (gsNotification.chatMessage.conversationId == conversation.cloudId) {
                            conversation.unReadCount = conversation.unReadCount + 1
                            if (conversation.lastMessage == null || conversation.lastMessage.createdAt < gsNotification.chatMessage.createdAt) {
                                conversation.lastMessage = gsNotification.chatMessage
                            }
                        }
                    }
                }
            }
        }

        (listView.adapter as CommunityNotificationAdapter).configureConversationList(conversationList as? ArrayList<Conversation>)
    }

    private fun initListView() {
        listView.setStatus("点击其他用户头像，开启一场新对话")
        listView.configureListView(CommunityNotificationAdapter(context), this, null)
    }

    /**
     * Registration is tied to attachment, so events reach the adapter only while the view is on
     * screen. Unregistering on detach keeps the bus from holding the view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NotificationMessageEvent) {
        val adapter = listView.adapter as CommunityNotificationAdapter
        // Only the first matching flag is handled, in this order. An event carrying several
        // changes applies just the highest one here.
        if (event.isAllNotificationDownloaded) {
            loadData()
        } else if (event.isAllReadingStateChanged) {
            adapter.setAllIsRead()
        } else if (event.readingStateChangedConversation != null) {
            event.readingStateChangedConversation?.let {
                adapter.setConversationIsRead(it)
            }
        } else if (event.updatedConversation != null) {
            event.updatedConversation?.let {
                adapter.updateConversation(it)
            }
        } else if (event.readingStateChangedReceiverId > 0) {
            adapter.isReadByReceiverId(event.readingStateChangedReceiverId)
        } else if (event.readingStateChangedOtherNotification != null) {
            event.readingStateChangedOtherNotification?.let {
                adapter.isReadByOneOtherNotification(it)
            }
        }
    }
}
