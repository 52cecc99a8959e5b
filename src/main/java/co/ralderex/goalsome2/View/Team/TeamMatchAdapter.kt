/*
 * Shows teams as RecyclerView rows, each with the team's name and intro text, and passes row taps
 * to an optional listener. Callers replace the whole list through configure, which rebinds every
 * row. Until a non-null list arrives, the adapter reports no items. Each bind sets a new click
 * handler that holds the row's current team, so a recycled view reports the team it now shows.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect

class TeamMatchAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var teamList: List<Team>? = null
    var teamMatchItemListener: TeamMatchItemListener? = null

    interface TeamMatchItemListener {
        fun didTapTeam(team: Team)
    }

    inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val containerLayout: LinearLayoutWithClickEffect = v.findViewById(R.id.containerLayout)
        val titleView: TextView = v.findViewById(R.id.titleView)
        val descView: TextView = v.findViewById(R.id.descView)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_team_match, parent, false)
        return MyViewHolder(itemView)
    }

    fun configure(teamList: List<Team>?) {
        this.teamList = teamList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.teamList?.count() ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The !! holds because rows are bound only for positions below getItemCount, and
        // getItemCount is zero while the list is null.
        val team = this.teamList!![position]
        when (holder) {
            is MyViewHolder -> {
                holder.titleView.text = team.name
                holder.descView.text = team.introText
                holder.containerLayout.setOnClickListener { teamMatchItemListener?.didTapTeam(team) }
            }
        }
    }

}
