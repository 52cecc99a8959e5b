/*
 * Lists the current user's own projects that also belong to a given team, and reports each row's
 * start, pause and check actions to a listener. `configure` builds the list and refreshes it.
 * `onBindViewHolder` picks each row's look from the project's timer fields and stores the
 * resulting state as an integer tag on the check button. Later taps read that tag to decide what
 * to do. `toWorkingStatus` and `toPausedStatus` always set the icon, tag and background together,
 * so they stay consistent.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R

import java.util.ArrayList

import kotlinx.android.synthetic.main.item_team_input_project.view.*

class TeamInputProjectAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Stays null until `configure` runs; `getItemCount` treats null as zero rows, so binding
    // cannot happen before then.
    private var projectList: ArrayList<Project>? = null
    // Tag values kept on `checkBtn`: idle means the timer is disabled, working means the timer is
    // running, and no-working means paused.
    private var TAG_IDLE = 0
    private val TAG_WORKING = 1
    private val TAG_NO_WORKING = 2

    private var context: Context
    var teamInputProjectAdapterListener: TeamInputProjectAdapterListener? = null

    init {
        this.context = context
    }

    fun configure(team: Team) {
        // A fresh list on each call means that calling `configure` again replaces the rows instead
        // of appending to them. If `getMyProjects` returns null, the list stays empty.
        projectList = ArrayList()
        // Keep only my own projects that are part of the team
        ProjectService.getMyProjects()?.forEach {
            for (teamProject in team.teamProjectList) {
                // Matching is by cloud id. The `break` adds each own project at most once, even if
                // the team lists it twice.
                if (teamProject.project?.cloudId == it.cloudId) {
                    this.projectList!!.add(it)
                    break
                }
            }
        }
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MyViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_team_input_project, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return this.projectList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The `!!` relies on `configure` having filled the list, which `getItemCount` guarantees
        // for any bound position.
        val project = projectList!![position]
        val projectHolder = holder as MyViewHolder
        projectHolder.nameLabel.text = project.name

        if (project.isTimerEnabled) {
            // With the timer enabled, a positive start time counts as running, and zero or
            // negative as paused.
            if (project.lastWorkingStartTime > 0) {
                toWorkingStatus(projectHolder)
            } else toPausedStatus(projectHolder)
        } else {
            projectHolder.checkBtn.setImageResource(R.drawable.ic_check_btn)
            projectHolder.checkBtn.tag = TAG_IDLE
            projectHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }

        // Listeners are reassigned on every bind so that a recycled holder acts on its current
        // project, not the one it showed before.
        projectHolder.checkBtn.setOnClickListener {
            tapCheckBtn(projectHolder, project)
        }
        projectHolder.itemView.setOnClickListener {
            // A tap on the row only pauses a running timer; idle and paused rows ignore it.
            if (project.isTimerEnabled && projectHolder.checkBtn.tag == TAG_WORKING) {
                toPausedStatus(projectHolder)
                teamInputProjectAdapterListener?.didChangeProjectStatus(
                    project,
                    "ProjectPause"
                )
            }
        }
    }

    private fun tapCheckBtn(projectHolder: MyViewHolder, project: Project) {
        // A paused row starts on tap. Working and idle rows instead ask the listener to open the
        // check view.
        if (projectHolder.checkBtn.tag == TAG_NO_WORKING) {
            toWorkingStatus(projectHolder)
            teamInputProjectAdapterListener?.didChangeProjectStatus(
                project,
                "ProjectStart"
            )
        } else {
            teamInputProjectAdapterListener?.shouldOpenCheckView(project)
        }
    }

    private fun toWorkingStatus(projectHolder: MyViewHolder) {
        projectHolder.checkBtn.setImageResource(R.drawable.ic_check_btn)
        projectHolder.checkBtn.tag = TAG_WORKING
        projectHolder.itemView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.v2_yellow_alpha_004
            )
        )
    }

    private fun toPausedStatus(projectHolder: MyViewHolder) {
        projectHolder.checkBtn.setImageResource(R.drawable.ic_start_btn)
        projectHolder.checkBtn.tag = TAG_NO_WORKING
        projectHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameLabel = view.nameLabel
        val checkBtn = view.checkBtn
    }

    interface TeamInputProjectAdapterListener {
        /**
         * `newStatus` receives "ProjectStart" or "ProjectPause" from this adapter.
         */
        fun didChangeProjectStatus(project: Project, newStatus: String)
        fun shouldOpenCheckView(project: Project)
    }
}
