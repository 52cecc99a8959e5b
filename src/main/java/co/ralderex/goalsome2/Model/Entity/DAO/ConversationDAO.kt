/*
 * Keeps the local list of conversations for the signed-in user, keyed by server cloudId. save
 * inserts a new conversation tagged with its owner, while re-saving a known one only refreshes its
 * other participant. updateLastMessage attaches a message to a conversation that is already
 * stored.
 */
package co.ralderex.goalsome2.Model.Entity.DAO

import co.ralderex.goalsome2.BaseApplication
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.ChatMessage
import co.ralderex.goalsome2.Model.Entity.Persistent.Conversation
import co.ralderex.goalsome2.Model.Entity.Persistent.ConversationDao
import org.greenrobot.greendao.query.QueryBuilder

object ConversationDAO {

    private var dao: ConversationDao

    init {
        dao = BaseApplication.INSTANCE.daoSession!!.conversationDao
    }

    fun fetchLocalConversationList(): MutableList<Conversation>? {
        val user = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<Conversation> = dao.queryBuilder()
        qb.where(ConversationDao.Properties.MyCloudId.eq(user.cloudId))
        var conversationList = qb.list()

        // Whatever BasicUtils.judgeNotNull rejects is reported as null instead of being returned.
        return if (BasicUtils.judgeNotNull(conversationList)) {
            conversationList
        } else {
            null
        }
    }

    fun saveAll(conversationList: MutableList<out Conversation>?) {
        conversationList?.forEach { conversation ->
            save(conversation)
        }
    }

    /**
     * Matches on cloudId alone, with no MyCloudId filter. If more than one row matches, unique()
     * throws.
     */
    fun find(conversationCloudId: Long): Conversation? {
        var qb: QueryBuilder<Conversation> = dao.queryBuilder()
        qb.where(ConversationDao.Properties.CloudId.eq(conversationCloudId))
        return qb.unique()
    }

    fun updateLastMessage(message: ChatMessage) {
        // message.conversationId is used as the conversation's cloudId. If no such conversation is
        // stored, nothing is written.
        val conversation = find(message.conversationId) ?: return
        conversation.lastMessage = message
        dao.save(conversation)
    }

    fun save(conversation: Conversation): Boolean {
        val user = UserUtils.getCurrent() ?: return false
        val inDB = find(conversation.cloudId)
        // Returns true only for an insert. For a known cloudId, every incoming field except
        // theOtherUser is ignored, so a newer lastMessage on the incoming object does not replace
        // the stored one.
        return if (inDB == null) {
            conversation.myCloudId = user.cloudId
            dao.save(conversation)
            true
        } else {
            inDB.theOtherUser = conversation.theOtherUser
            dao.save(inDB)
            false
        }
    }
}
