/*
 * Share panel for a team that inflates its own dialog layout. The WeChat button passes the team to
 * TeamService for sharing. The copy button puts the team code on the clipboard and shows a success
 * message. initData must be called before either button is tapped, because both read the lateinit
 * team.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.UIHelper
import kotlinx.android.synthetic.main.dialog_team_share.view.*

class TeamSharePopupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {

    lateinit var team: Team

    init {
        LayoutInflater.from(context).inflate(R.layout.dialog_team_share, this)

        wechatBtn.setOnClickListener {
            TeamService.shareTeamByWX(context, team)
        }

        copyBtn.setOnClickListener {
            StringUtils.copyText(context, team.code)

            UIHelper.showSuccess(context, "已复制到剪贴板")
        }
    }

    fun initData(team: Team) {
        this.team = team

        // The title shows the same team code that the copy button puts on the clipboard.
        titleView.text = "群码: " + team.code
    }
}
