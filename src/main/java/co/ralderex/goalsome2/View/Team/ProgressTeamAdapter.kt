/*
 * Lists the user's teams for a RecyclerView. It reads them from TeamService.myTeamList on every
 * count and bind instead of keeping its own copy, so callers must notify the adapter after that
 * list changes.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R

class ProgressTeamAdapter constructor(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val layout: View = LayoutInflater.from(context).inflate(R.layout.item_progress_team, parent, false)

    return ProgressTeamItemViewHolder(layout)
  }

  override fun getItemCount(): Int {
    val teamList = dataList

    return if (teamList != null) teamList.size else 0
  }

  /**
   * A non-empty team list comes first. Otherwise a single demo team is shown until the team guide
   * is finished, and after that the list is null and no rows are shown.
   */
  private val dataList: List<Team>?
    get() {
      if (TeamService.myTeamList != null && TeamService.myTeamList?.size!! > 0) {
        return TeamService.myTeamList
      }
      else if (!UserSettingUtils.isTeamGuideFinished()) {
        return listOf(TeamService.getDemoTeam())
      }

      return null
    }

  fun reloadRow(position: Int) {
    if (position < itemCount) {
      notifyItemChanged(position)
    }
  }

  /**
   * Only notifies the view, so the caller must already have reordered TeamService.myTeamList.
   */
  fun move(fromPosition: Int, toPosition: Int) {
    notifyItemMoved(fromPosition, toPosition)
  }

  /**
   * dataList is non-null here because itemCount was positive for this position.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as ProgressTeamItemViewHolder).configure(context, dataList!![position])
  }
}
