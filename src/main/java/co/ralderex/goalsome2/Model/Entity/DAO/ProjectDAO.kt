/*
 * Persists the signed-in user's projects locally, with ownership recorded in UserCloudId. save
 * turns an incoming project into an update when a row with the same cloudId already exists for
 * this user. saveAll replaces the stored set with a fresh list, and every read method filters on
 * the current user.
 */
package co.ralderex.goalsome2.Model.Entity.DAO

import co.ralderex.goalsome2.BaseApplication
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Persistent.ProjectDao
import org.greenrobot.greendao.query.QueryBuilder

object ProjectDAO {

    private val dao: ProjectDao

    init {
        dao = BaseApplication.INSTANCE.daoSession!!.projectDao
    }

    fun save(project: Project) {
        val me = UserUtils.getCurrent() ?: return

        // The lookup is done before userCloudId is set, so it only matches rows owned by the
        // current user. A project without a cloudId has no row to match yet.
        project.cloudId?.let { find(it) }?.let {
            // Copying the stored primary key makes dao.save update that row instead of inserting a
            // second copy of the project.
            project.id = it.id
        }

        project.userCloudId = me.cloudId
        dao.save(project)
    }

    fun countAll(): Long {
        val me = UserUtils.getCurrent() ?: return 0
        var qb: QueryBuilder<Project> = dao.queryBuilder()
        qb.where(ProjectDao.Properties.UserCloudId.eq(me.cloudId))
        return qb.count()
    }

    fun saveAll(projectList: MutableList<out Project>?) {
        // deleteAll empties the whole Project table, for every UserCloudId, before the list is
        // written. A null list therefore leaves the table empty.
        dao.deleteAll()
        projectList?.forEach { project ->
            save(project)
        }
    }

    fun find(projectCloudId: Long): Project? {
        val me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<Project> = dao.queryBuilder()
        qb.where(
                ProjectDao.Properties.UserCloudId.eq(me.cloudId),
                ProjectDao.Properties.CloudId.eq(projectCloudId)
        )
        return qb.unique()
    }

    fun findAll(): MutableList<Project>? {
        val me = UserUtils.getCurrent() ?: return null
        var qb: QueryBuilder<Project> = dao.queryBuilder()
        // greenDAO stores booleans as 0 and 1, so ascending IsFinished lists unfinished projects
        // before finished ones.
        qb.where(ProjectDao.Properties.UserCloudId.eq(me.cloudId)).orderAsc(ProjectDao.Properties.IsFinished)
        return qb.list()
    }

    fun today(): List<Project>? {
        val me = UserUtils.getCurrent() ?: return null

        // Returns projects whose NextCheckTime is at or after this timestamp, with no upper bound
        // and no ordering.
        val startTime =  DateUtils.getInstance().getNowTimestamp()

        var qb: QueryBuilder<Project> = dao.queryBuilder()
        qb.where(
                ProjectDao.Properties.UserCloudId.eq(me.cloudId),
                ProjectDao.Properties.NextCheckTime.ge(startTime)
        )

        return qb.list()
    }
}
