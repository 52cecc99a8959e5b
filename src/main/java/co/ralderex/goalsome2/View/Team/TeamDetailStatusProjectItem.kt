/*
 * Shows one team member's project as a clickable row: init inflates the layout, then configure
 * fills the avatar, name label, status badge and seven recent-day markers from a TeamProject. The
 * synthetic view fields used by configure exist only after that inflation. The recent-day markers
 * come from getRecentTweetHistory, which parses the project's JSON list of tweet times into seven
 * day flags.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamProject
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper

import com.alibaba.fastjson.JSON

import kotlinx.android.synthetic.main.item_team_detail_status_project.view.*

import java.util.ArrayList

class TeamDetailStatusProjectItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayoutWithClickEffect(context, attrs, defStyleAttr) {

    init {
        // Passing this as the root attaches the inflated children to this layout, which is where
        // faceView, statusLabel and recentLayout are looked up.
        LayoutInflater.from(context).inflate(R.layout.item_team_detail_status_project, this)
    }

    fun configure(teamProject: TeamProject) {
        faceView.setImageURI(teamProject.user.faceUrl)
        projectLabel.text = (teamProject.user.username + " " + teamProject.project.name)

        // The avatar and the rest of the row get separate listeners, so tapping the avatar opens
        // the user while tapping elsewhere opens the project.
        faceView.setOnClickListener {
            PageHelper.openUserInfo(context, teamProject.user);
        }
        containerLayout.setOnClickListener {
            PageHelper.openProjectDetail(context, teamProject.project)
        }

        // Each status sets both the badge text and its background colour; the else branch catches
        // any status value not listed here.
        when (ProjectUtils.getProjectStatus(teamProject.project)) {
            ProjectUtils.ProjectStatus.Done -> {
                statusLabel.text = "已打卡"
                statusLabel.setBackgroundResource(R.drawable.bgr_team_status_red)
            }
            ProjectUtils.ProjectStatus.Resting -> {
                statusLabel.text = "休息"
                statusLabel.setBackgroundResource(R.drawable.bgr_team_status_grey)
            }
            ProjectUtils.ProjectStatus.Paused -> {
                statusLabel.text = "暂停"
                statusLabel.setBackgroundResource(R.drawable.bgr_team_status_yellow)
            }
            ProjectUtils.ProjectStatus.UnStarted -> {
                statusLabel.text = "未开始"
                statusLabel.setBackgroundResource(R.drawable.bgr_team_status_grey)
            }
            ProjectUtils.ProjectStatus.Working -> {
                statusLabel.text = "进行中"
                statusLabel.setBackgroundResource(R.drawable.bgr_team_status_yellow)
            }
            else -> {
                statusLabel.text = "其他"
                statusLabel.setBackgroundResource(R.drawable.bgr_team_status_grey)
            }
        }

        // Entry i of the seven flags drives child i of recentLayout: a day with a tweet is fully
        // opaque and any other day is dimmed to 0.1.
        val recentHistory = getRecentTweetHistory(teamProject.project.tweetTimeHistory)
        var index = 0
        for (tweetDay in recentHistory) {
            if (tweetDay == true) {
                recentLayout.getChildAt(index).alpha = 1f
            } else {
                recentLayout.getChildAt(index).alpha = 0.1f
            }
            index += 1
        }
    }

    // Marks which of the last seven days (1 = yesterday side of today, up to 7) have a tweet
    private fun getRecentTweetHistory(historyJson: String): ArrayList<Boolean> {
        var tweetHistory = listOf<Double>()
        var result = arrayListOf(false, false, false, false, false, false, false)

        // An empty string skips parsing, so every flag stays false.
        if (historyJson.isNotEmpty()) {
            tweetHistory = JSON.parseArray(historyJson, Double::class.java)
        }

        if (!tweetHistory.isEmpty())
            for (tweetDay in tweetHistory) {
                // For example, a tweet three days ago gives 3 and sets result[2]; today (0) and
                // anything past seven days leave the flags unchanged, and repeated days just set
                // the same flag again.
                val index = DateUtils.getInstance().daysTillNowForDate(tweetDay)
                if (index in 1..7) {
                    result[index - 1] = true
                }
            }
        return  result
    }

}
