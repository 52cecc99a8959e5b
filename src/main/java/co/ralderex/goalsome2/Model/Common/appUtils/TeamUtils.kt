package co.ralderex.goalsome2.Model.Common.appUtils

import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.DAO.TeamMessageDAO
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamMember
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamProject

object TeamUtils {

    /**
     * Fills the fields a downloaded team does not carry: one TeamProject per project and one
     * TeamMember per user (their projects, how many are checked today), the projects due today,
     * and from the local messages the unread count and the time of the newest message (the
     * team's creation time when it has none).
     */
    fun settleCloudTeam(teams: List<Team>?) {
        val todayZero = DateUtils.getInstance().todayGSZeroTimestamp()
        teams?.forEach { team ->
            val projects = team.projectList ?: emptyList()
            val users = team.userList ?: emptyList()

            team.teamProjectList = projects.map { project ->
                val teamProject = TeamProject()
                teamProject.project = project
                teamProject.user = project.user ?: users.firstOrNull { it.cloudId == project.userCloudId }
                teamProject
            }

            team.teamMemberList = users.map { user ->
                val member = TeamMember()
                member.user = user
                member.projectList = projects.filter { it.userCloudId == user.cloudId || it.user?.cloudId == user.cloudId }
                member.projectCount = member.projectList.size
                member.completeProjectCount = member.projectList.count { ProjectUtils.isTodayChecked(it) }
                member
            }.toMutableList()

            team.todoProjectCount = projects.count {
                !it.isFinished && it.frequency.isNotEmpty() && ProjectUtils.isRegularCheckTime(it, todayZero)
            }

            team.unReadCount = TeamMessageDAO.getUnReadCount(team.cloudId)
            team.lastMessageAt = TeamMessageDAO.getLastMessage(team.cloudId)?.createdAt ?: team.createdAt
        }
    }

    /**
     * Yesterday's rank and its change since the rank before, e.g. "昨日排名 No.3 ↑2".
     */
    fun getRankDesc(team: Team): CharSequence {
        val rank = team.rank ?: 0
        val lastTimeRank = team.lastTimeRank ?: 0
        if (rank <= 0) return "昨日排名 无"
        val desc = "昨日排名 No.$rank"
        return when {
            lastTimeRank <= 0 || lastTimeRank == rank -> desc
            lastTimeRank > rank -> "$desc ↑${lastTimeRank - rank}"
            else -> "$desc ↓${rank - lastTimeRank}"
        }
    }
}
