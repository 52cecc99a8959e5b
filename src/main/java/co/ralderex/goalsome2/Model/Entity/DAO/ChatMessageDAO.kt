/*
 * Reads and writes the signed-in user's private chat messages in the local greenDAO table. Every
 * query and write is scoped by MyCloudId to the current user, and the methods return null or false
 * when UserUtils has no current user. save fills in MyCloudId and ReceiverId, which are the two
 * columns findAll pages on.
 */
package co.ralderex.goalsome2.Model.Entity.DAO

import co.ralderex.goalsome2.BaseApplication
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.logUtils.Logs
import co.ralderex.goalsome2.Model.Entity.Persistent.ChatMessage
import co.ralderex.goalsome2.Model.Entity.Persistent.ChatMessageDao
import co.ralderex.goalsome2.Model.Service.ChatService
import org.greenrobot.greendao.query.QueryBuilder

object ChatMessageDAO {

    private var dao: ChatMessageDao

    init {
        dao = BaseApplication.INSTANCE.daoSession!!.chatMessageDao
    }

    /**
     * Returns up to ChatService.PAGE_SIZE messages with one receiver, newest first. Pass null to
     * get the newest page, then pass the oldest createdAt already shown to get messages strictly
     * earlier than it. An empty page comes back as null.
     */
    fun findAll(lastMessageTime: Double?, receiverId: Long): MutableList<ChatMessage>? {
        val me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<ChatMessage>

        dao.queryBuilder().let {
            qb = it
            if (lastMessageTime != null) {
                qb.where(
                        ChatMessageDao.Properties.ReceiverId.eq(receiverId),
                        ChatMessageDao.Properties.MyCloudId.eq(me.cloudId),
                        ChatMessageDao.Properties.CreatedAt.lt(lastMessageTime)
                )
            } else {
                qb.where(
                        ChatMessageDao.Properties.ReceiverId.eq(receiverId),
                        ChatMessageDao.Properties.MyCloudId.eq(me.cloudId)
                )
            }
            qb.limit(ChatService.PAGE_SIZE)
            qb.orderDesc(ChatMessageDao.Properties.CreatedAt)
        }
        var messageList = qb.list()
        return if (messageList.size == 0) {
            null
        } else {
            messageList
        }
    }

    fun find(messageCloudId: Long): ChatMessage? {
        val me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<ChatMessage> = dao.queryBuilder()
        qb.where(ChatMessageDao.Properties.CloudId.eq(messageCloudId), ChatMessageDao.Properties.MyCloudId.eq(me.cloudId))
        return qb.unique()
    }

    fun save(message: ChatMessage, receiverId: Long? = null): Boolean {
        val me = UserUtils.getCurrent() ?: return false
        // Duplicate guard: if a message with this cloudId is already stored for the user, it is
        // not written again and the method returns false.
        if (find(message.cloudId) != null) {
            return false
        }

        /*return true代表存储成功*/
        message.myCloudId = me.cloudId
        var resolvedReceiverId = receiverId
        /*未传入接收人时 取消息双方中不是自己的一方作为接收人*/
        if (resolvedReceiverId == null && message.receiver != null && message.sender != null) {
            // With my cloudId 5, a sender 5 with receiver 9 and a sender 9 with receiver 5 both
            // resolve to 9, the other party.
            if (message.receiver.cloudId != me.cloudId) {
                resolvedReceiverId = message.receiver.cloudId
            } else {
                resolvedReceiverId = message.sender.cloudId
            }
        }
        if (resolvedReceiverId == null) {
            Logs.e("存储了一条没有接收人的私信")
        }

        // A null here is still saved. findAll matches ReceiverId exactly, so such a row never
        // appears in its pages.
        message.receiverId = resolvedReceiverId

        dao.save(message)
        return true
    }

    /**
     * Every message gets the given receiverId, which skips the party resolution in save.
     * Duplicates are skipped, and the per-message results are discarded.
     */
    fun saveAll(messageList: MutableList<out ChatMessage>?, receiverId: Long) {
        messageList?.forEach { message ->
            save(message, receiverId)
        }
    }
}
