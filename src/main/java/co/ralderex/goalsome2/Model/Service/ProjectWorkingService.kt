/*
 * Tracks which projects are timing right now. For each one it stores an effective start timestamp,
 * keyed by the id as a string, so elapsed seconds can be worked out from the current time.
 */
package co.ralderex.goalsome2.Model.Service

import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project

/**
 * 记录当前有哪些项目正在计时
 */
object ProjectWorkingService {
    private val workingStatus = mutableMapOf<String, Double>()

    /**
     * Moves the start back by the seconds already counted: with now at 1000 and 30 unchecked, it
     * stores 970.
     */
    fun join(projectId: Long, localUnCheckedSecond: Double) {
        workingStatus[projectId.toString()] =
                DateUtils.getInstance().nowTimestamp - localUnCheckedSecond
    }

    /**
     * Replaces every entry with the unfinished working projects; a null list simply clears the
     * map.
     */
    fun joinAll(projectList: List<Project>?) {
        workingStatus.clear()
        projectList?.forEach {
            if (!it.isFinished && it.isWorking)
                join(it.cloudId, it.localUncheckSecond)
        }
    }

    fun getLocalUncheckedSecond(projectId: Long): Int {
        val projectIdStr = projectId.toString()
        val projectStartDate = workingStatus[projectIdStr]

        // Truncated to whole seconds; a project that is not tracked gives 0.
        return if (projectStartDate != null)
            (DateUtils.getInstance().nowTimestamp - projectStartDate).toInt()
        else
            0
    }

    fun clear() {
        workingStatus.clear()
    }

}
