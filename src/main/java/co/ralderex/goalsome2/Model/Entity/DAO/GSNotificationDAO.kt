/*
 * Queries and updates the signed-in user's notifications stored locally with greenDAO.
 * Notifications fall into three groups by Category: "ChatMessage", "TeamMessage" and all the rest
 * ("other"). Each list query picks one group for the current MyCloudId. Unread lists come oldest
 * first, while the other-group listing comes newest first and pages by createdAt. Empty lists are
 * returned as null; without a current user, the queries return null and the count returns 0.
 */
package co.ralderex.goalsome2.Model.Entity.DAO

import co.ralderex.goalsome2.BaseApplication
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.logUtils.Logs
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotificationDao
import org.greenrobot.greendao.query.QueryBuilder

object GSNotificationDAO {

    private var dao: GSNotificationDao

    init {
        dao = BaseApplication.INSTANCE.daoSession!!.getGSNotificationDao()
    }

    /**
     * Returns unread private-message notifications, oldest first. An empty result is logged as an
     * error and returned as null.
     */
    fun fetchUnReadChatMessageNotificationList(): MutableList<GSNotification>? {
        var me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<GSNotification> = dao.queryBuilder()
        qb.where(
                GSNotificationDao.Properties.MyCloudId.eq(me.cloudId),
                GSNotificationDao.Properties.Category.eq("ChatMessage"),
                GSNotificationDao.Properties.IsRead.eq(false)
        )
        qb.orderAsc(GSNotificationDao.Properties.CreatedAt)

        val list = qb.list()
        if (list != null && list.size > 0) {
            return list
        }
        Logs.e("没有找到未读通知")
        return null
    }

    fun fetchUnReadOtherNotificationList(): MutableList<GSNotification>? {
        var me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<GSNotification> = dao.queryBuilder()
        // The two notEq conditions on the same column are ANDed, so both chat and team categories
        // are excluded. In SQL, a row whose Category is null also fails notEq and is left out.
        qb.where(
                GSNotificationDao.Properties.MyCloudId.eq(me.cloudId),
                GSNotificationDao.Properties.Category.notEq("ChatMessage"),
                GSNotificationDao.Properties.Category.notEq("TeamMessage"),
                GSNotificationDao.Properties.IsRead.eq(false)
        )
        qb.orderAsc(GSNotificationDao.Properties.CreatedAt)

        return qb.list()?.let {
            if (it.size > 0) {
                it
            } else {
                null
            }
        }
    }

    fun getLastOtherNotification(): GSNotification? {
        val me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<GSNotification> = dao.queryBuilder()
        // Returns the newest non-chat, non-team notification, read or not. Calling orderDesc
        // before where is harmless because the builder only assembles the SQL at list().
        qb.orderDesc(GSNotificationDao.Properties.CreatedAt)
        qb.where(
                GSNotificationDao.Properties.MyCloudId.eq(me.cloudId),
                GSNotificationDao.Properties.Category.notEq("ChatMessage"),
                GSNotificationDao.Properties.Category.notEq("TeamMessage")
        )
        qb.limit(1)

        val list = qb.list()
        return if (BasicUtils.judgeNotNull(list)) {
            list[0]
        } else {
            null
        }
    }

    fun fetchOtherNotificationList(lastTimeStamp: Double?, limit: Int? = null): MutableList<GSNotification>? {
        var me = UserUtils.getCurrent() ?: return null

        var qb: QueryBuilder<GSNotification> = dao.queryBuilder()

        // A lastTimeStamp of null or 0.0 means the first page. Otherwise only rows strictly older
        // than it are returned. Example: with limit 20 and a last shown createdAt of 1500.0, the
        // call returns up to 20 rows older than 1500.0, newest first.
        if (lastTimeStamp != null && lastTimeStamp != 0.0) {
            qb.where(
                    GSNotificationDao.Properties.CreatedAt.lt(lastTimeStamp),
                    GSNotificationDao.Properties.MyCloudId.eq(me.cloudId),
                    GSNotificationDao.Properties.Category.notEq("ChatMessage"),
                    GSNotificationDao.Properties.Category.notEq("TeamMessage")
            )
        } else {
            qb.where(
                    GSNotificationDao.Properties.MyCloudId.eq(me.cloudId),
                    GSNotificationDao.Properties.Category.notEq("ChatMessage"),
                    GSNotificationDao.Properties.Category.notEq("TeamMessage")
            )
        }
        // With no limit, every matching row is returned.
        if (limit != null) {
            qb.limit(limit)
        }
        qb.orderDesc(GSNotificationDao.Properties.CreatedAt)

        qb.list()?.let {
            return if (it.size > 0) {
                it
            } else {
                null
            }
        } ?: return null
    }

    /**
     * Returns unread team notifications, oldest first, or null when there are none.
     */
    fun fetchUnReadTeamMessageNotificationList(): MutableList<GSNotification>? {
        var me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<GSNotification> = dao.queryBuilder()
        qb.where(
                GSNotificationDao.Properties.MyCloudId.eq(me.cloudId),
                GSNotificationDao.Properties.Category.eq("TeamMessage"),
                GSNotificationDao.Properties.IsRead.eq(false)
        )
        qb.orderAsc(GSNotificationDao.Properties.CreatedAt)

        qb.list()?.let {
            return if (it.size > 0) {
                it
            } else {
                null
            }
        } ?: return null
    }

    /**
     * Looks up by cloudId for any owner. If more than one row matches, unique() throws.
     */
    fun find(notificationCloudId: Long): GSNotification? {
        var qb: QueryBuilder<GSNotification> = dao.queryBuilder()
        qb.where(GSNotificationDao.Properties.CloudId.eq(notificationCloudId))
        return qb.unique()
    }

    fun save(notification: GSNotification) {
        var me = UserUtils.getCurrent() ?: return
        // Only new cloudIds are written. A repeated save leaves the existing notification,
        // including its isRead flag, untouched.
        if (find(notification.cloudId) == null) {
            notification.myCloudId = me.cloudId
            dao.save(notification)
        }
    }

    /*将本地所有除私信和TeamMessage以外的通知设置为已读*/
    fun markAllOtherNotificationIsRead() {
        // Passes no timestamp and no limit, so this loads every other-category notification, read
        // or not, and saves each one again with isRead set.
        var unReadList = fetchOtherNotificationList(null)
        if (BasicUtils.judgeNotNull(unReadList)) {
            unReadList!!.forEach { item ->
                markIsRead(item)
            }
        }
    }

    /**
     * Mutates the passed entity and saves it, whatever its owner or category.
     */
    fun markIsRead(notification: GSNotification) {
        notification.isRead = true
        dao.save(notification)
    }

    /*获取除了TeamMessage 以外的未读消息数*/
    fun getUnReadCountWithOutTeamMessage(): Int {
        val me = UserUtils.getCurrent() ?: return 0
        var qb: QueryBuilder<GSNotification> = dao.queryBuilder()
        // Counts unread notifications in both the ChatMessage and other categories, leaving out
        // only TeamMessage. count() returns a Long, which is narrowed to Int.
        qb.where(
                GSNotificationDao.Properties.MyCloudId.eq(me.cloudId),
                GSNotificationDao.Properties.Category.notEq("TeamMessage"),
                GSNotificationDao.Properties.IsRead.eq(false)
        )
        return qb.count().toInt()
    }
}
