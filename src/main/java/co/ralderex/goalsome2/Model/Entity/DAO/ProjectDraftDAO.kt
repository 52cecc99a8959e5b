/*
 * Keeps one text-and-media draft per project cloudId, with no filter on the signed-in user. save
 * updates the row that load finds or creates a new one, and clearDraft deletes it.
 */
package co.ralderex.goalsome2.Model.Entity.DAO

import co.ralderex.goalsome2.BaseApplication
import co.ralderex.goalsome2.Model.Entity.Persistent.ProjectDraft
import co.ralderex.goalsome2.Model.Entity.Persistent.ProjectDraftDao
import org.greenrobot.greendao.query.QueryBuilder

object ProjectDraftDAO {
    val dao: ProjectDraftDao

    init {
        dao = BaseApplication.INSTANCE.daoSession!!.projectDraftDao
    }

    fun save(projectCloudId: Long, content: String?, pathList: MutableList<String>?) {
        // Both fields are overwritten, so passing a null content or pathList clears what the draft
        // held before.
        val inDB = load(projectCloudId) ?: ProjectDraft().apply { this.projectCloudId = projectCloudId }
        inDB.content = content
        inDB.medias = pathList
        dao.save(inDB)
    }

    fun load(projectCloudId: Long): ProjectDraft? {
        var qb: QueryBuilder<ProjectDraft> = dao.queryBuilder()
        qb.where(ProjectDraftDao.Properties.ProjectCloudId.eq(projectCloudId))
        return qb.unique()
    }

    fun clearDraft(projectCloudId: Long) {
        val inDB = load(projectCloudId) ?: return
        dao.delete(inDB)
    }
}
