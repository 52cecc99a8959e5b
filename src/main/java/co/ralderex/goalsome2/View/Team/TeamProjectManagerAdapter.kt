/*
 * Builds a two-section selectable list: projects now in the team, and the user's unfinished
 * projects that could join it. configure splits the data into the two lists. getItemViewType and
 * getItemData map flat row positions onto those lists around two header rows. Tapping a row calls
 * didTapItem, which moves the project between the lists and sends granular change notifications.
 * The in-team list is the caller's own list, so every move edits it directly and getResult returns
 * that same object.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.UIHelper

class TeamProjectManagerAdapter(private var context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * didTapItem reads this for the captain check, so configure must run before any row can be
     * tapped.
     */
    private lateinit var team: Team
    private var inTeamProjectList: MutableList<Project> = arrayListOf()
    private var noInTeamProjectList: MutableList<Project> = arrayListOf()

    private val TYPE_IN_TEAM_HEADER = 1
    private val TYPE_IN_TEAM_ITEM = 2
    private val TYPE_NOT_IN_TEAM_HEADER = 3
    private val TYPE_NOT_IN_TEAM_ITEM = 4

    /**
     * The in-team header is always the first row.
     */
    private var IN_TEAM_PROJECT_TITLE_POSITION = 0

    fun getResult(): List<Project> {
        return inTeamProjectList
    }

    fun configure(teamProjectList: MutableList<Project>, team: Team) {
        this.team = team

        // The list is aliased, not copied, so the activity's list changes with every tap.
        inTeamProjectList = teamProjectList

        noInTeamProjectList.clear()

        // A project becomes a candidate only if it is the user's own, unfinished, and its cloudId
        // matches no team project. A null result from the service leaves the candidate list empty.
        ProjectService.getMyProjects()?.forEach {

            // 我的项目中未完成的不是小队的项目
            if (!it.isFinished) {
                var isInTeam = false

                teamProjectList.forEach { teamProject ->
                    if (it.cloudId == teamProject.cloudId) {
                        isInTeam = true
                        // This label returns only from the inner lambda, so the scan still visits
                        // the remaining team projects. isInTeam stays true once it is set.
                        return@forEach
                    }
                }

                if (!isInTeam) {
                    noInTeamProjectList.add(it)
                }
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        val notInTeamProjectTitlePosition = getNotInTeamTitlePosition()

        return when (position) {
            IN_TEAM_PROJECT_TITLE_POSITION -> {
                TYPE_IN_TEAM_HEADER
            }
            notInTeamProjectTitlePosition -> {
                TYPE_NOT_IN_TEAM_HEADER
            }
            else -> {
                // Example with 2 team projects: row 0 is the in-team header and rows 1 to 2 are
                // team items. Row 3 is the second header, and rows from 4 on are candidates.
                if (IN_TEAM_PROJECT_TITLE_POSITION + 1 <= position && (notInTeamProjectTitlePosition - 1) >= position) {
                    TYPE_IN_TEAM_ITEM
                } else {
                    TYPE_NOT_IN_TEAM_ITEM
                }
            }
        }
    }

    private fun getNotInTeamTitlePosition(): Int {
        val teamProjectListSize = inTeamProjectList.size

        // The second header sits after the first header plus one row per team project, so with an
        // empty team it is row 1.
        return teamProjectListSize + 1
    }

    private fun getItemData(position: Int): Project {
        val notInTeamProjectTitlePosition = getNotInTeamTitlePosition()

        return if (position < notInTeamProjectTitlePosition) {
            inTeamProjectList[position - 1]
        } else {
            // The index skips both headers: with 2 team projects, row 5 maps to candidate index 5
            // - 3 - 1 = 1.
            noInTeamProjectList[position - notInTeamProjectTitlePosition - 1]
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_IN_TEAM_HEADER, TYPE_NOT_IN_TEAM_HEADER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_team_project_manager_header, parent, false)

                HeaderViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_bao_project_choose, parent, false)

                ProjectItemViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        // The 2 counts both header rows, which are always shown even when their list is empty.
        return inTeamProjectList.size + noInTeamProjectList.size + 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        when {
            viewType == TYPE_IN_TEAM_HEADER && holder is HeaderViewHolder -> {
                holder.titleView.text = "小队中的项目"

                // An empty section keeps its header and shows a hint instead of rows.
                if (inTeamProjectList.size == 0) {
                    holder.emptyHintView.visibility = View.VISIBLE
                    holder.emptyHintView.text = "从下面选择一个项目来加入小队"
                } else {
                    holder.emptyHintView.visibility = View.GONE
                }
            }

            viewType == TYPE_NOT_IN_TEAM_HEADER && holder is HeaderViewHolder -> {
                holder.titleView.text = "可加入项目"

                if (noInTeamProjectList.size == 0) {
                    holder.emptyHintView.visibility = View.VISIBLE
                    holder.emptyHintView.text = "请先新建项目"
                } else {
                    holder.emptyHintView.visibility = View.GONE
                }
            }

            viewType == TYPE_IN_TEAM_ITEM && holder is ProjectItemViewHolder -> {
                val project = getItemData(position)
                holder.configure(project, true)
            }

            viewType == TYPE_NOT_IN_TEAM_ITEM && holder is ProjectItemViewHolder -> {
                val project = getItemData(position)

                holder.configure(project, isTeamProject(project))
            }
        }
    }

    private fun isTeamProject(project: Project): Boolean {
        return inTeamProjectList.contains(project)
    }

    fun didTapItem(project: Project, holder: ProjectItemViewHolder) {
        val notInTeamProjectTitlePosition = getNotInTeamTitlePosition()

        if (isTeamProject(project)) {
            // This throws if no user is signed in. Only the project's owner or the team captain
            // may remove it; anyone else gets an error and nothing changes.
            val userCloudId = UserUtils.getCurrent()!!.cloudId

            if (project.userCloudId != userCloudId && team.captainCloudId != userCloudId) {
                UIHelper.showError(context, "只有队长能移除别人的项目")

                return
            }

            val index = inTeamProjectList.indexOf(project)

            if (index >= 0) {
                inTeamProjectList.removeAt(index)
                noInTeamProjectList.add(0, project)

                // Both headers are refreshed because their empty hints depend on the list sizes.
                // The removed project becomes the first candidate. Once the team row above it is
                // gone, that candidate sits at the old second-header position.
                notifyItemChanged(0)
                notifyItemChanged(notInTeamProjectTitlePosition)
                notifyItemRemoved(index + 1)
                notifyItemInserted(notInTeamProjectTitlePosition)
            }

        } else {
            // The team is capped at 5 projects, and further adds are refused with an error.
            if (inTeamProjectList.size >= 5) {
                UIHelper.showError(context, "小队最多只能同时进行5个项目")
            } else {
                val index = noInTeamProjectList.indexOf(project)

                if (index >= 0) {
                    noInTeamProjectList.removeAt(index)
                    inTeamProjectList.add(project)

                    notifyItemChanged(0)
                    notifyItemChanged(notInTeamProjectTitlePosition)

                    // The old candidate row is index plus the old header position plus one. The
                    // project is appended to the team, so its new last row takes the old header
                    // position.
                    notifyItemRemoved(index + notInTeamProjectTitlePosition + 1)
                    notifyItemInserted(notInTeamProjectTitlePosition)
                }
            }
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView
        val emptyHintView: TextView

        init {
            titleView = view.findViewById(R.id.titleView)
            emptyHintView = view.findViewById(R.id.emptyHintView)
        }
    }

    inner class ProjectItemViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val nameLabel: TextView
        val durationLabel: TextView
        val remainLabel: TextView
        val radioBtn: Button

        init {
            nameLabel = view.findViewById(R.id.nameLabel)
            durationLabel = view.findViewById(R.id.projectDurationLabel)
            remainLabel = view.findViewById(R.id.remainDurationLabel)
            radioBtn = view.findViewById(R.id.radioBtn)

            radioBtn.setBackgroundResource(R.drawable.bgr_team_project_choose_radio)
            // The remaining-label colour is set once per holder, because holders are reused across
            // rows.
            remainLabel.setTextColor(ContextCompat.getColor(context, R.color.v2_team_project_done))
        }

        fun configure(project: Project, isSelected: Boolean) {
            nameLabel.text = project.name
            durationLabel.text = project.duration.toString()
            // Example: a duration of 30 and progress of 12 shows 18.
            remainLabel.text = (project.duration - project.progress).toString()

            radioBtn.isSelected = isSelected

            // The listener is set again on every bind, so a recycled holder reports the project it
            // now shows.
            itemView.setOnClickListener {
                didTapItem(project, this)
            }
        }

        /**
         * Toggles only the radio state and leaves the text and click listener unchanged.
         */
        fun configure(isSelected: Boolean) {
            radioBtn.isSelected = isSelected
        }
    }
}
