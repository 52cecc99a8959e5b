/*
 * Backs one list that lets the user pick either a single team or several projects. Whichever of
 * configure or configureProject ran last decides, through isAskingForTeam, the item count and how
 * rows bind. configure keeps non-null teams holding fewer than 5 projects, and configureProject
 * keeps unfinished projects. Tapping a row flips its check mark and records the choice in
 * selectedTeamId or selectedProjectIds, which callers read back. Both selections survive a switch
 * between modes. Each selection change redraws the whole list.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R

class TeamApplyChooseListAdapter(private val context: Context): RecyclerView.Adapter<TeamApplyChooseListAdapter.ItemHolder>() {

    /**
     * Starts false, so before either configure call the list shows the empty project list.
     */
    private var isAskingForTeam: Boolean = false

    private val availableTeamList = mutableListOf<Team>()
    private val availableProjectList = mutableListOf<Project>()

    // where we hold selected items
    var selectedTeamId: Long? = null
    /**
     * Holds no duplicate ids, because projectDidSelected adds an id only when it is missing.
     */
    var selectedProjectIds = mutableListOf<Long>()

    class ItemHolder(view: View): RecyclerView.ViewHolder(view) {
        val nameLabel = view.findViewById<TextView>(R.id.nameLabel)
        val checkBtn = view.findViewById<ImageView>(R.id.checkBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_team_apply_project, parent, false)
        return ItemHolder(view = view)
    }

    fun configure(teamList: List<Team?>?) {

        // The mode switches even when teamList is null; the clear sits inside let, so the earlier
        // teams then stay listed.
        isAskingForTeam = true

        teamList?.let {

            availableTeamList.clear()
            for (team in it) {
                // Only teams holding fewer than 5 projects are offered; a null team entry is
                // skipped.
                if (team != null && team.projectCount < 5) {
                    availableTeamList.add(team)
                }
            }
        }

        notifyDataSetChanged()
    }

    fun configureProject(projectList: List<Project>?) {

        isAskingForTeam = false

        projectList?.let {

            // As in configure, the earlier entries are cleared, so calling this twice lists each
            // project once.
            availableProjectList.clear()
            for (project in it) {
                if (!project.isFinished) {
                    availableProjectList.add(project)
                }
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (isAskingForTeam) {
            availableTeamList.size
        } else {
            availableProjectList.size
        }
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {

        val isChecked: Boolean

        if (isAskingForTeam) {

            val team = availableTeamList[position]
            // A row is checked when its cloudId equals selectedTeamId; selecting another team
            // replaces that id, so the earlier row loses its check on the redraw.
            isChecked = team.cloudId == selectedTeamId

            holder.nameLabel.text = team.name
            holder.itemView.setOnClickListener {
                // The click flips the button and passes the new state on, so tapping an already
                // checked team clears the selection.
                holder.checkBtn.isSelected = !holder.checkBtn.isSelected
                teamDidSelected(team, holder.checkBtn.isSelected)
            }

        } else {

            val project = availableProjectList[position]
            isChecked = selectedProjectIds.contains(project.cloudId)

            holder.nameLabel.text = project.name
            holder.itemView.setOnClickListener {
                holder.checkBtn.isSelected = !holder.checkBtn.isSelected
                projectDidSelected(project, holder.checkBtn.isSelected)
            }
        }

        // Set from the stored selection on every bind, because recycled holders still carry the
        // previous row's check state.
        holder.checkBtn.isSelected = isChecked
    }

    private fun teamDidSelected(team: Team, isSelected: Boolean) {

        if (isSelected) {
            // If team 7 is selected and team 9 is tapped, selectedTeamId becomes 9 and the full
            // redraw unchecks team 7.
            selectedTeamId = team.cloudId
        } else {
            selectedTeamId = null
        }

        notifyDataSetChanged()
    }

    private fun projectDidSelected(project: Project, isSelected: Boolean) {

        if (isSelected) {
            if (!selectedProjectIds.contains(project.cloudId)) {
                selectedProjectIds.add(project.cloudId)
            }
        } else {
            // Removes the single stored copy of the id; an id that was never selected gives -1 and
            // is ignored.
            val index = selectedProjectIds.indexOf(project.cloudId)
            if (index >= 0) {
                selectedProjectIds.removeAt(index)
            }
        }

        notifyDataSetChanged()
    }
}
