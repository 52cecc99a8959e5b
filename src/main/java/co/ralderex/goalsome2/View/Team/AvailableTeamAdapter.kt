/*
 * Shows Team items as rows with the team name, its intro text, a line of project and member
 * counts, and a join button. The button reads "已加入" when TeamService already knows the team's
 * cloudId, and "加入" when it does not. Tapping the row opens the team info page, and tapping the
 * button opens the apply-to-join page.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect

class AvailableTeamAdapter(context: Context) : RecyclerView.Adapter<AvailableTeamAdapter.AvailableTeamHolder>() {

    private var context: Context = context
    /**
     * As with the project adapter, the owner appends load-more pages to this list, and
     * currentIndex is kept only for the owner to use.
     */
    var teamList: MutableList<Team>? = null
    var currentIndex: Int = 0

    override fun onBindViewHolder(holder: AvailableTeamHolder, position: Int) {
        val team: Team = teamList!![position]

        holder.nameLabel.text = team.name
        holder.descLabel.text = team.introText
        // With a projectCount of 3 and a memberCount of 12, this reads "3个进行项目   12名成员"; a
        // fractional project count is truncated.
        holder.memberLabel.text = team.projectCount.toInt().toString() + "个进行项目   " + team.memberCount + "名成员"

        // The label is set in both branches, so a recycled row never keeps another team's state.
        if (TeamService.isTeamExist(team.cloudId)) {
            holder.joinBtn.text = "已加入"
        } else {
            holder.joinBtn.text = "加入"
        }

        // The button opens the apply page whatever its label says, including for a team the user
        // has already joined.
        holder.joinBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PageHelper.openApplyToJoin(context, team);
            }
        })

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PageHelper.openTeamInfo(context, team);
            }
        })
    }

    class AvailableTeamHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameLabel: TextView      = view.findViewById<TextView>(R.id.nameLabel)
        val descLabel: TextView      = view.findViewById<TextView>(R.id.descLabel)
        val memberLabel: TextView    = view.findViewById<TextView>(R.id.memberLabel)
        val joinBtn: TextViewWithClickEffect = view.findViewById<TextViewWithClickEffect>(R.id.joinBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvailableTeamHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_available_team, parent, false)

        return AvailableTeamHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so onBindViewHolder is not reached before the owner sets
        // it.
        if (teamList == null) {
            return 0
        }

        return teamList!!.size
    }
}
