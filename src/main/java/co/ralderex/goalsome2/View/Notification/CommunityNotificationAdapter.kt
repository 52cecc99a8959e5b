/*
 * Merges private conversations and general notifications into one list, sorted newest first. The
 * two source lists are set separately. Each setter rebuilds the whole list, so the list set
 * earlier is kept. All notifications collapse into a single row that represents the newest one.
 * Its badge counts every notification unless that newest one is read. The remaining public methods
 * edit dataList in place, to mark rows read or move an updated conversation to the top, and then
 * issue per-item notify calls so the rows animate.
 */
package co.ralderex.goalsome2.View.Notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Conversation
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification
import co.ralderex.goalsome2.Model.Entity.Temporary.CommunityNotificationEntity
import co.ralderex.goalsome2.Model.Service.ChatService
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect

class CommunityNotificationAdapter(private var context: Context) : RecyclerView.Adapter<CommunityNotificationAdapter.MyViewHolder>() {
    // data list for adapter
    private var dataList = ArrayList<CommunityNotificationEntity>()
    /**
     * Kept so a rebuild triggered by new notifications still includes the conversations.
     */
    private var conversationList: ArrayList<Conversation>? = null
    private var notificationList:ArrayList<GSNotification>? = null

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_community_conversation, parent, false)
        return MyViewHolder(view)
    }

    /**
     * Null clears all conversation rows. The rebuild discards in-place edits made by the update
     * and read methods, because those change only dataList.
     */
    fun configureConversationList(conversationList: ArrayList<Conversation>?) {
        this.conversationList = conversationList
        orderItems()
        notifyDataSetChanged()
    }

    fun configureNotificationList(notificationList: ArrayList<GSNotification>?) {
        this.notificationList = notificationList
        orderItems()
        notifyDataSetChanged()
    }

    /**
     * Only the notification row is zeroed; conversation badges keep their counts.
     */
    fun setAllIsRead() {
        for (entity in dataList) if (entity.notification != null) entity.unReadCount = 0
        notifyDataSetChanged()
    }

    fun setConversationIsRead(conversation: Conversation) {
        // i tracks the adapter position of the current entity for notifyItemChanged. Only the
        // first match is changed, and no match changes nothing.
        var i = 0
        for (entity in dataList) {
            if (entity.conversation != null && entity.conversation?.cloudId == conversation.cloudId) {
                entity.unReadCount = 0
                notifyItemChanged(i)
                return
            }
            i += 1
        }
    }

    /**
     * Replaces any row with the same cloudId by a fresh entity at position 0, whatever its
     * createdAt. For example, a match at index 3 is removed, a new row is inserted at 0, and
     * move(3, 0) plus change(0) animate it up and rebind its content.
     */
    fun updateConversation(conversation: Conversation) {
        // 找到之前的 message 物件，并且删除
        var fromNum: Int? = null
        var i = 0
        for (entity in dataList) {
            if (entity.conversation != null && entity.conversation?.cloudId == conversation.cloudId) {
                dataList.removeAt(i)
                fromNum = i
                // Breaking right after removeAt keeps the loop from touching the list it just
                // changed.
                break
            }
            i += 1
        }

        // 重新加入
        dataList.add(0, getEntityByConversation(conversation))

        // 如果之前找不到，就代表这是新建的 chatRoom，
        // 改用 insert 动画
        if (fromNum == null) notifyItemInserted(0)
        else {
            notifyItemMoved(fromNum, 0)
            notifyItemChanged(0)
        }
    }

    /**
     * Matches on the other participant's cloudId rather than the conversation id, and marks only
     * the first match read.
     */
    fun isReadByReceiverId(receiverId: Long) {
        var i = 0
        for (entity in dataList) {
            if (entity.conversation?.theOtherUser?.cloudId == receiverId) {
                entity.unReadCount = 0
                notifyItemChanged(i)
                return
            }
            i += 1
        }
    }

    /**
     * Lowers the notification row's unread count by one and rebinds it, for example from 3 to 2.
     * From 0 it becomes -1, which the bind treats as no badge.
     */
    fun isReadByOneOtherNotification(otherNotification: GSNotification) {
        var i = 0
        for (entity in dataList) {
            if (entity.notification != null) {
                entity.unReadCount -= 1
                notifyItemChanged(i)
                return
            }
            i += 1
        }
    }

    private fun getEntityByConversation(conversation: Conversation): CommunityNotificationEntity {
        val entity = CommunityNotificationEntity()
        entity.conversation = conversation
        // A conversation without a last message sorts last.
        entity.createdAt = conversation.lastMessage?.createdAt ?: 0.0
        entity.unReadCount = conversation.unReadCount
        return entity
    }

    /**
     * Conversations become one entity each. Then all notifications add at most one entity, and the
     * combined list is sorted by createdAt.
     */
    private fun orderItems() {
        dataList = ArrayList()
        conversationList?.forEach { dataList.add(getEntityByConversation(it)) }
        if (BasicUtils.judgeNotNull(notificationList)) {
            val list = notificationList!!
            // Sorts the same list object passed to configureNotificationList, so the caller's list
            // is reordered too.
            if (list.size > 1) list.sortByDescending { it.createdAt }
            val entity = CommunityNotificationEntity()
            entity.notification = list.first()
            entity.createdAt = entity.notification!!.createdAt
            // If the newest notification is read, the count is 0. Otherwise it is the whole list
            // size, so five notifications with an unread newest one give 5.
            if (entity.notification!!.isRead) entity.unReadCount = 0
            else entity.unReadCount = list.size
            dataList.add(entity)
        }
        // Places the notification row among the conversations by time.
        if (dataList.size > 1) dataList.sortByDescending { it.createdAt }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val entity = dataList[position]
        if (entity.conversation != null) {
            // 接收到的是私信列表
            val conversation = entity.conversation!!
            val message = conversation.lastMessage
            val otherUser = conversation.theOtherUser

            // set room information
            holder.nameLabel.text = otherUser.username
            // A conversation with no last message shows empty content.
            holder.contentLabel.text = if (message != null) ChatService.getMessageDesc(message) else ""
            holder.faceView.setImageURI(otherUser.faceUrl)

            // add click listener
            holder.container.setOnClickListener{ PageHelper.openChatView(context, otherUser) }
            holder.faceView.setOnClickListener { PageHelper.openUserInfo(context, otherUser) }
        } else {
            // 接收到中的是其他通知
            holder.nameLabel.text = "通知"
            holder.contentLabel.text = NotificationService.getNotificationDesc(entity.notification!!, true)
            holder.faceView.setActualImageResource(R.drawable.bgr_notification)
            // add click listener
            holder.container.setOnClickListener{ PageHelper.openOtherNotificationView(context) }
            // The empty listener replaces any profile-opening listener a recycled holder kept from
            // a conversation row.
            holder.faceView.setOnClickListener {  }
        }
        // set badge information
        if (entity.unReadCount > 0) {
            holder.badgeView.visibility = View.VISIBLE
            // Counts above 9 show as "*", so 10 shows "*" and 9 shows "9".
            if (entity.unReadCount > 9) holder.badgeView.text = "*"
            else holder.badgeView.text = entity.unReadCount.toString()
        } else {
            // hide badge
            holder.badgeView.visibility = View.GONE
        }

        // 显示最晚的时间
        holder.timeLabel.text = DateUtils.getInstance().formatTime(context, (entity.createdAt * 1000).toLong())
    }

    fun reloadDataList() {
    }

    /**
     * Looks up the row's views once. The !! on five of them fails at creation if the layout lacks
     * one.
     */
    inner class MyViewHolder(view: View) : HolderWithClickEffect(view) {
        val faceView = view.findViewById<SimpleImageViewWithClickEffect>(R.id.faceView)
        val badgeView = view.findViewById<TextView>(R.id.badgeView)!!
        val nameLabel = view.findViewById<TextView>(R.id.nameLabel)!!
        val contentLabel = view.findViewById<TextView>(R.id.contentLabel)!!
        val timeLabel = view.findViewById<TextView>(R.id.timeLabel)!!
        val container = view.findViewById<LinearLayout>(R.id.container)!!
    }
}
