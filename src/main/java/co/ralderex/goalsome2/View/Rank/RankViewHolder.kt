/*
 * Binds one row of a ranking list from a user, project or team rank. Each public configure records
 * which rank it holds, clears the other two, and maps its fields onto a shared shape: title,
 * content line, face image URL, rank and score. It then hands these to the private configure,
 * which fills the views, picks a background from the row's position, shows a badge for the top
 * three and installs the tap handler. The tap handler decides where to navigate by which of the
 * three rank fields is non-null, so that field must be set before the view is bound.
 */
package co.ralderex.goalsome2.View.Rank

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectRank
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamRank
import co.ralderex.goalsome2.Model.Entity.Temporary.UserRank
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper

import com.facebook.drawee.view.SimpleDraweeView

class RankViewHolder(view: View) : HolderWithClickEffect(view) {
    /**
     * After any configure call exactly one of these three fields is non-null, and didTapItem
     * relies on that to pick a destination.
     */
    private var userRank: UserRank? = null
    private var teamRank: TeamRank? = null
    private var projectRank: ProjectRank? = null

    // view
    val rootLayout: LinearLayoutWithClickEffect = view.findViewById(R.id.rootLayout)
    val faceView: SimpleDraweeView = view.findViewById(R.id.faceView)
    val rankLabel: TextView = view.findViewById(R.id.rankLabel)
    val usernameLabel: TextView = view.findViewById(R.id.usernameLabel)
    val projectNameLabel: TextView = view.findViewById(R.id.projectNameLabel)
    val scoreLabel: TextView = view.findViewById(R.id.scoreLabel)

    /**
     * For a user rank the title is the username and the content line is a prefixed date of the
     * user's first record.
     */
    fun configure(context: Context, userRank: UserRank, isHeader: Boolean, isFooter: Boolean, dataCount: Int) {
        this.userRank = userRank
        // The other two fields are cleared because holders are recycled. A stale project or team
        // left here would win in didTapItem, which checks projectRank first.
        this.teamRank = null
        this.projectRank = null

        val username = userRank.user.username
        val faceUrl = userRank.user.faceUrl
        // firstTweetAt is multiplied by 1000 before it becomes a Long and is formatted.
        val firstRecordAt = "首次打卡: " + DateUtils.getInstance().formatTime(context, (userRank.firstTweetAt * 1000).toLong())
        val rank = userRank.rank
        val score = userRank.score
        this.configure(context, rank, score, username, firstRecordAt, faceUrl, isHeader, isFooter, dataCount)
    }

    /**
     * The user and project may each be null here. A missing part becomes an empty string, so the
     * row shows a blank label or an empty image URI rather than failing.
     */
    fun configure(context: Context, projectRank: ProjectRank, isHeader: Boolean, isFooter: Boolean, dataCount: Int) {
        this.projectRank = projectRank
        this.teamRank = null
        this.userRank = null

        var faceUrl = ""
        var username = ""
        val user = projectRank.user
        if (null != user) {
            faceUrl = user.faceUrl
            username = user.username
        }

        var name = ""
        val project = projectRank.project
        if (null != project) {
            name = project.name
        }

        val rank = projectRank.rank
        val score = projectRank.score

        this.configure(context, rank, score, username, name, faceUrl, isHeader, isFooter, dataCount)
    }

    /**
     * The content line joins the two counts. For example, memberCount 5 and projectCount 3 give
     * "5个成员  3个项目", and a null team leaves both strings empty.
     */
    fun configure(context: Context, teamRank: TeamRank, isHeader: Boolean, isFooter: Boolean, dataCount: Int) {
        this.teamRank = teamRank
        this.projectRank = null
        this.userRank = null

        var teamName = ""
        var memberAndProjectInfo = ""
        val team = teamRank.team
        if (null != team) {
            teamName = team.name
            memberAndProjectInfo = team.memberCount.toString() + "个成员  " + team.projectCount + "个项目"
        }

        val captain = teamRank.captain
        // The face image comes from the captain rather than the team, and falls back to an empty
        // URI when there is no captain.
        val faceUrl: String = if (null != captain) captain.faceUrl else ""
        val rank = teamRank.rank
        val score = teamRank.score

        this.configure(context, rank, score, teamName, memberAndProjectInfo, faceUrl, isHeader, isFooter, dataCount)
    }

    private fun configure(context: Context, rank: Int, score: Long, title: String, content: String, faceUrl: String, isHeader: Boolean, isFooter: Boolean, dataCount: Int) {

        faceView.setImageURI(faceUrl)
        usernameLabel.text = title
        projectNameLabel.text = content
        scoreLabel.text = score.toString()

        // The single-row case is checked first, so a lone row gets its own background even though
        // it is both header and footer. Otherwise the header background takes precedence over the
        // footer one.
        if (1 == dataCount) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
            rootLayout.setBackgroundResource(R.drawable.bgr_rank_only_one)

        } else if (isHeader) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
            rootLayout.setBackgroundResource(R.drawable.bgr_rank_header)

        } else if (isFooter) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
            rootLayout.setBackgroundResource(R.drawable.bgr_rank_footer)

        } else {
            // Middle rows drop any drawable a recycled holder carried and use a plain white fill.
            rootLayout.background = null
            rootLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        }

        // Only ranks 1 to 3 get a badge. Any other value, including 0 or a negative number, hides
        // the label with GONE so it takes no space.
        when (rank) {
            1 -> {
                rankLabel.text = "NO.1"
                rankLabel.setBackgroundResource(R.drawable.bgr_rank_no1)
                rankLabel.visibility = View.VISIBLE
            }
            2 -> {
                rankLabel.text = "NO.2"
                rankLabel.setBackgroundResource(R.drawable.bgr_rank_no2)
                rankLabel.visibility = View.VISIBLE
            }
            3 -> {
                rankLabel.text = "NO.3"
                rankLabel.setBackgroundResource(R.drawable.bgr_rank_no3)
                rankLabel.visibility = View.VISIBLE
            }
            else -> {
                rankLabel.background = null
                rankLabel.visibility = View.GONE
            }
        }

        // The listener is replaced on every bind, so a tap acts on whichever rank was bound most
        // recently.
        rootLayout.setOnClickListener {
            didTapItem(context)
        }
    }

    /**
     * The checks run in the order project, team, user. If none of the fields is set, the tap does
     * nothing.
     */
    private fun didTapItem(context: Context) {
        when {
            null != projectRank -> {
                // A rank whose project is missing (bound with an empty name) has nowhere to go.
                val cloudId = projectRank!!.project?.cloudId ?: return
                ProjectService.openProjectByCloudId(context, cloudId)
            }
            null != teamRank -> {
                val team = teamRank!!.team
                PageHelper.openTeamInfo(context, team)
            }
            null != userRank -> {
                val user = userRank!!.user
                PageHelper.openUserInfo(context, user)
            }
        }
    }
}
