/*
 * Shows one project as a tappable row. Its layout is inflated into the view itself at
 * construction, so `configure` can then reach the child labels directly. `configure` shows the
 * name and a progress-out-of-duration label, and makes the container open that project by its
 * cloud id.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R

import kotlinx.android.synthetic.main.view_team_info_project.view.*

class TeamInfoProjectView : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    init {
        LayoutInflater.from(context).inflate(R.layout.view_team_info_project, this)
    }

    fun configure(project: Project) {
        projectNameLabel.text = project.name
        // `toInt` drops any fractional part of the progress, so a progress of 3.7 with a duration
        // of 10 shows as "3/10".
        projectProgressLabel.text = "${project.progress.toInt()}/${project.duration}"
        projectContainer.setOnClickListener {
            ProjectService.openProjectByCloudId(context, project.cloudId)
        }
    }
}
