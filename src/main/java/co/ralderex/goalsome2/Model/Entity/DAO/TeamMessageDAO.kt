/*
 * Wraps the team-message table of the app's dao session in focused queries: paged reading by team,
 * lookup by cloud id, duplicate-free insert, marking a team read, unread counts and the newest
 * message. The dao is fetched once, when the object is first used, so daoSession must exist by
 * then or the !! throws. save stamps each message with the current user's cloud id, and
 * getUnReadCount counts only messages carrying that stamp.
 */
package co.ralderex.goalsome2.Model.Entity.DAO

import co.ralderex.goalsome2.BaseApplication
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.TeamMessage
import co.ralderex.goalsome2.Model.Entity.Persistent.TeamMessageDao

object TeamMessageDAO {

    private val dao = BaseApplication.INSTANCE.daoSession!!.teamMessageDao

    /**
     * Returns one page of up to 30 messages of a team, newest first; passing the CreatedAt of the
     * oldest shown message as lastMessageTime yields the next older page. An empty page gives
     * null, never an empty list.
     */
    fun findAll(lastMessageTime: Double?, teamCloudId: Long) : List<TeamMessage>? {

        val builder = dao.queryBuilder()
        if (lastMessageTime != null) {
            builder.where(TeamMessageDao.Properties.TeamCloudId.eq(teamCloudId), TeamMessageDao.Properties.CreatedAt.lt(lastMessageTime))
        }
        else{
            builder.where(TeamMessageDao.Properties.TeamCloudId.eq(teamCloudId))
        }

        builder.limit(30)
        builder.orderDesc(TeamMessageDao.Properties.CreatedAt)
        val result = builder.list()

        if (result.size == 0) return null
        return result
    }

    fun find(messageCloudId: Long): TeamMessage? {

        // A zero cloud id is treated as no id and never matches.
        if (messageCloudId == 0L) return null

        val builder = dao.queryBuilder()

        builder.where(TeamMessageDao.Properties.CloudId.eq(messageCloudId))

        return builder.unique()
    }

    fun save(message: TeamMessage): Boolean {

        // Returns false when a message with this cloud id is already stored, or when there is no
        // current user.
        if (find(message.cloudId) != null) return false

        val user = UserUtils.getCurrent()

        user?.let {

            message.myCloudId = user.cloudId
            dao.save(message)
            return true
        }

        return false
    }

    fun markIsReadByTeam(teamCloudId: Long): Boolean {

        val builder = dao.queryBuilder()
        builder.where(TeamMessageDao.Properties.TeamCloudId.eq(teamCloudId), TeamMessageDao.Properties.IsRead.eq(false))
        val all = builder.list()
        if (all.size > 0) {
            all.forEach {
                it.isRead = true
                dao.save(it)
            }
        }

        return true
    }

    fun getUnReadCount(teamCloudId: Long? = null): Int {

        UserUtils.getCurrent()?.let {
            val builder = dao.queryBuilder()

            if (teamCloudId == null) {
                builder.where(TeamMessageDao.Properties.MyCloudId.eq(it.cloudId), TeamMessageDao.Properties.IsRead.eq(false))
            }
            else {
                builder.where(TeamMessageDao.Properties.TeamCloudId.eq(teamCloudId), TeamMessageDao.Properties.MyCloudId.eq(it.cloudId), TeamMessageDao.Properties.IsRead.eq(false))
            }

            return builder.count().toInt()
        }

        return 0
    }

    fun getLastMessage(teamCloudId: Long) : TeamMessage? {
        val builder = dao.queryBuilder()
        builder.where(TeamMessageDao.Properties.TeamCloudId.eq(teamCloudId))
        builder.orderDesc(TeamMessageDao.Properties.CreatedAt)
        builder.limit(1)
        return builder.unique()
    }
}
