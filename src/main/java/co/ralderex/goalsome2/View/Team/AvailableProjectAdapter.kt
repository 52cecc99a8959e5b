/*
 * Shows Project items as rows with the owner's face and username, the project name and a progress
 * count. Tapping the face opens the user info page, tapping the row opens the project detail page,
 * and the invite button opens the invite-to-team page. The owner sets projectList and currentIndex
 * directly and then reloads the list; the adapter itself never reads currentIndex.
 * AvailableProjectTableView is the owner shown here: it replaces the list on refresh and appends
 * to it on load more.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect

class AvailableProjectAdapter(context: Context) : RecyclerView.Adapter<AvailableProjectAdapter.AvailableProjectHolder>() {

    private var context: Context = context
    /**
     * Null means nothing has been loaded yet. getItemCount reports 0 in that case, so the !! in
     * onBindViewHolder is not reached with a null list.
     */
    var projectList: MutableList<Project>? = null
    /**
     * This is the last page index loaded, kept for the owner; for example, after pages 0 and 1 it
     * holds 1.
     */
    var currentIndex: Int = 0

    override fun onBindViewHolder(holder: AvailableProjectHolder, position: Int) {
        val project: Project = projectList!![position]

        // When the project has no user, the face and username are emptied, so a recycled row
        // does not keep the previous project's values.
        if (project.user != null) {
            holder.faceView.setImageURI(project.user!!.faceUrl)
            holder.usernameLabel.text = project.user!!.username
        } else {
            holder.faceView.setImageURI("")
            holder.usernameLabel.text = ""
        }

        holder.projectNameLabel.text = project.name

        // toInt truncates a fractional progress, so a progress of 3.7 with a duration of 10 reads
        // "3/10".
        holder.progressLabel.text = project.progress.toInt().toString() + "/" + project.duration

        // All three listeners are set again on each bind and capture this row's project, so a
        // recycled holder never opens the previous row's project or user.
        holder.faceView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // project.user may be null here, and it is passed on as it is.
                PageHelper.openUserInfo(context, project.user)
            }
        })

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PageHelper.openProjectDetail(context, project);
            }
        })

        holder.inviteBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PageHelper.openInviteToJoinMyTeam(context, project);
            }
        })
    }

    /**
     * The views are looked up once when the holder is created, so binding does no findViewById.
     */
    class AvailableProjectHolder(view: View) : RecyclerView.ViewHolder(view) {
        val faceView: SimpleImageViewWithClickEffect = view.findViewById<SimpleImageViewWithClickEffect>(R.id.faceView)
        val usernameLabel: TextView      = view.findViewById<TextView>(R.id.usernameLabel)
        val projectNameLabel: TextView   = view.findViewById<TextView>(R.id.projectNameLabel)
        val progressLabel: TextView      = view.findViewById<TextView>(R.id.progressLabel)
        val inviteBtn: TextViewWithClickEffect = view.findViewById<TextViewWithClickEffect>(R.id.inviteBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvailableProjectHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_available_project, parent, false)

        return AvailableProjectHolder(view)
    }

    override fun getItemCount(): Int {
        if (projectList == null) {
            return 0
        }

        return projectList!!.size
    }
}
