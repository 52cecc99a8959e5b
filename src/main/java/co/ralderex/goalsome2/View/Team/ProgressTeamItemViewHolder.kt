/*
 * Binds one team row: its name, days running, yesterday's rank with an up or down marker, an
 * unread badge, and member views ordered by completion ratio. configure runs on every bind of a
 * recycled holder, so it resets each view it touches. It also clears the member list and rebuilds
 * it through addMember.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper

import com.nex3z.flowlayout.FlowLayout

class ProgressTeamItemViewHolder(view: View) : HolderWithClickEffect(view) {
  val teamNameLabel = view.findViewById<View>(R.id.teamNameLabel) as TextView
  val badgeLabel = view.findViewById<View>(R.id.badgeLabel) as TextView
  val continueLabel = view.findViewById<View>(R.id.continueLabel) as TextView
  val lastDayRankLabel = view.findViewById<View>(R.id.lastDayRankLabel) as TextView
  val rankStatusView = view.findViewById<View>(R.id.rankStatusView) as ImageView
  val memberListLayout = view.findViewById<View>(R.id.memberListLayout) as FlowLayout

  private lateinit var team: Team

  fun configure(context: Context, team: Team) {
    this.team = team

    // Caps the name at 70% of the screen width, for example 756 px on a 1080 px screen.
    teamNameLabel.maxWidth = (BasicUiUtils.getDeviceWidth(context) * 0.7).toInt()
    teamNameLabel.text = team.name
    continueLabel.text = "已进行" + DateUtils.getInstance().daysTillNow(team.createdAt) + "天"

    // A rank of 0 means the team had no rank yesterday.
    if (team.rank != 0) {
      lastDayRankLabel.text = "昨日排名 No." + team.rank
    }
    else {
      lastDayRankLabel.text = "昨日排名 无"
    }

    // The badge is hidden when nothing is unread, and counts above 99 are shown as 99.
    if (team.unReadCount > 0) {
      badgeLabel.visibility = View.VISIBLE

      if (team.unReadCount > 99) {
        badgeLabel.text = "99"
      }
      else {
        badgeLabel.text = team.unReadCount.toString()
      }
    }
    else {
      badgeLabel.visibility = View.GONE
    }

    // No marker is shown when there is no previous rank or the rank did not change. The marker is
    // selected when lastTimeRank is numerically larger, for example going from 5 to 3.
    if (team.lastTimeRank == 0 || team.lastTimeRank == team.rank) {
      rankStatusView.visibility = View.GONE
    }
    else if (team.lastTimeRank!! > team.rank!!) {
      rankStatusView.isSelected = true
      rankStatusView.visibility = View.VISIBLE
    }
    else {
      rankStatusView.isSelected = false
      rankStatusView.visibility = View.VISIBLE
    }

    // Removes the members left from the previous bind before adding this team's members.
    memberListLayout.removeAllViewsInLayout()

    val memberList = team.teamMemberList

    if (memberList != null) {
      if (memberList.size > 1) {
        // Sorts the team's own list in place, lowest completion ratio first, so 1/4 comes before
        // 3/4. Because this is float division, a projectCount of 0 gives Infinity or NaN instead
        // of throwing.
        memberList.sortBy { it.completeProjectCount.toFloat()/it.projectCount }
      }

      for (teamMember in memberList) {
        // Members without a user are skipped.
        if (teamMember.user != null) {
          addMember(context, teamMember.user, teamMember.completeProjectCount, teamMember.projectCount)
        }
      }
    }

    itemView.setOnClickListener {
      PageHelper.openTeamDetail(context, team)
    }
  }

  //添加一个成员到列表中
  private fun addMember(context: Context, user: User, doneCount: Int, totalCount: Int) {
    val memberItem = TeamMemberItemView(context)

    memberItem.configure(user, doneCount, totalCount)

    memberListLayout.addView(memberItem)
  }
}
