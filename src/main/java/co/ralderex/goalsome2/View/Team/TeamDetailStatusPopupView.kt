/*
 * A panel that lists a team's projects and offers manage and invite buttons. The team must be
 * assigned before configureProjects is called or either button is tapped. The manage button opens
 * the team-create page for that team. The invite button only forwards the tap to
 * teamDetailStatusListener.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper

import kotlinx.android.synthetic.main.dialog_team_detail_status.view.*

class TeamDetailStatusPopupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(
    context, attrs, defStyleAttr) {

    // Reading it before assignment throws, which affects configureProjects and the manage button.
    lateinit var team: Team

    interface TeamDetailStatusListener {
        fun didTapInvite()
    }

    var teamDetailStatusListener: TeamDetailStatusListener? = null

    init {

        LayoutInflater.from(context).inflate(R.layout.dialog_team_detail_status, this)

        initEvents()
    }

    fun configureProjects() {
        // Clears earlier items, so repeated calls don't stack duplicate rows.
        projectLayout.removeAllViewsInLayout()

        // A null project list leaves the layout empty.
        team.teamProjectList?.let {
            for (project in it) {
                var item = TeamDetailStatusProjectItem(context)
                item.configure(teamProject = project)
                projectLayout.addView(item)
            }
        }
    }

    private fun initEvents() {

        manageBtn.setOnClickListener {
            PageHelper.openTeamCreateView(context, team)
        }

        inviteBtn.setOnClickListener {
            // With no listener set, the tap does nothing.
            teamDetailStatusListener?.didTapInvite()
        }
    }
}
