/*
 * Carries five team flags, an optional new TeamMessage, a team id defaulting to 0 and an optional
 * team code; unset fields keep these defaults.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

import co.ralderex.goalsome2.Model.Entity.Persistent.TeamMessage

class TeamMessageEvent {
    var myTeamListDownloadComplete: Boolean = false
    var myTeamListDownloadFail: Boolean = false
    var newMessage: TeamMessage? = null
    var shouldReSettleProject: Boolean = false
    var shouldReDownload: Boolean = false
    var isApplyFinished: Boolean = false
    var readingStatusChangedTeamId: Long = 0L
    var teamCodeToOpen: String? = null
}
