/*
 * Keeps the signed-in user's team list in memory and fills it from the server or from a per-user
 * SharedPreferences cache, then broadcasts the outcome through EventBus as TeamMessageEvent flags.
 * downloadMyTeamList is the entry point: a successful response is cached as raw JSON, and
 * loadToMemory rebuilds myTeamList, which isTeamExist and isProjectInTeam then read. Until a
 * download or cache load has run, myTeamList is null and every lookup returns false. Other methods
 * fetch one team by code, build an in-memory demo team, share a team code as text, and read that
 * code back from the clipboard.
 */
package co.ralderex.goalsome2.Model.Service

import android.app.Activity
import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.TeamUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.NetworkUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.SharePreferenceUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Common.logUtils.Logs
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TeamMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamMember
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamProject
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper
import co.ralderex.goalsome2.View.Team.TeamInfoPopupDialog

import com.alibaba.fastjson.JSON

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TeamService {

    /**
     * Key prefix; the current user's cloud id is appended so each account keeps its own cache,
     * e.g. user 42 uses "MyTeamListCache_42".
     */
    private val TEAM_LIST_CACHE = "MyTeamListCache"

    /// 下载我的小队列表
    fun downloadMyTeamList(context: Context, useCache: Boolean = false) {
        // This path is taken when the cache is requested or the network is off; if nothing was
        // cached, myTeamList becomes null and the complete event is still posted, not the fail
        // event.
        if (useCache || !NetworkUtils.isNetWorkEnabled(context)) {
            loadToMemory(getCachedTeamList())
            notifyDownloadComplete()
            return
        }
        // Callbacks arrive asynchronously, so callers must wait for the complete or fail event
        // rather than read myTeamList right after this call.
        ApiClient.teamApiServices.fetchMyTeam().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                notifyDownloadFail()
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val apiResult = response.body()
                // A missing body, a not-ok result and null data all count as failure, leaving both
                // the cache and myTeamList unchanged.
                if (apiResult == null || !apiResult.isOk || apiResult.data == null) {
                    notifyDownloadFail()
                } else {
                    val teamList = JSON.parseArray(apiResult.data, Team::class.java)
                    // Only a non-empty list marks the team guide finished; an empty one is cached
                    // too, so a user who left every team reads no teams from the cache.
                    if (teamList.size > 0) {
                        // 标记为已经加入过小队
                        UserSettingUtils.setTeamGuideFinished(true)
                    }
                    // The raw JSON string is stored rather than the parsed list, so every offline
                    // load parses it again.
                    saveTeamListCache(apiResult.data)
                    loadToMemory(teamList)
                    notifyDownloadComplete()
                }
            }
        })
    }

    /**
     * Shared state read by the lookup methods; loadToMemory replaces it as a whole.
     */
    var myTeamList: MutableList<Team>? = null

    /// 判断当前用户是否存在该小队
    fun isTeamExist(teamCloudId: Long): Boolean {
        // Returns on the first team whose cloud id matches; teams with a null cloudId are skipped.
        myTeamList?.forEach {
            if (it.cloudId != null && it.cloudId!! == teamCloudId) {
                return true
            }
        }
        return false
    }

    /// 判断当前用户是否已经选择了该项目加入该小队
    fun isProjectInTeam(project: Project): Boolean {
        // The inner it shadows the team, so the comparison is between project cloud ids, searched
        // across every team.
        myTeamList?.forEach {
            it.teamProjectList?.forEach {
                if (project.cloudId == it.project?.cloudId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only the first team with the given cloud id is searched; a miss inside it returns false at
     * once without looking at later teams.
     */
    fun isProjectInTeam(projectCloudId: Long, teamCloudId: Long): Boolean {
        myTeamList?.forEach {
            if (it.cloudId != null && it.cloudId!! == teamCloudId) {
                it.teamProjectList?.forEach {
                    if (it.project?.cloudId != null && projectCloudId == it.project!!.cloudId) {
                        return true
                    }
                }
                return false
            }
        }
        return false
    }

    /// 缓存云端下载的队列列表
    private fun saveTeamListCache(response: String) {
        // Requires UserUtils.current to be set; the !! throws otherwise, and the same holds for
        // reading the cache.
        SharePreferenceUtils.saveData(TEAM_LIST_CACHE + "_" + UserUtils.current!!.cloudId, response)
    }

    /// 获取之前下载的缓存的队列列表
    private fun getCachedTeamList(): List<Team>? {
        val data = SharePreferenceUtils.getData(TEAM_LIST_CACHE + "_" + UserUtils.current!!.cloudId)
        // An empty stored string means nothing was cached; a parse error is logged and also yields
        // null.
        if (data.length > 0) {
            try {
                return JSON.parseArray(data, Team::class.java)
            } catch (e: Exception) {
                Logs.e(e)
            }
        }
        return null
    }


    /// 通知需要重新下载
    fun notifyReDownload() {
        val messageEvent = TeamMessageEvent()
        messageEvent.shouldReDownload = true
        EventBus.getDefault().post(messageEvent)
    }

    /// 通知需要重新对项目下小队的数据数据做清洗
    fun notifyReSettle() {
        val messageEvent = TeamMessageEvent()
        messageEvent.shouldReSettleProject = true
        EventBus.getDefault().post(messageEvent)
    }

    /// 通过代号带打开小队界面
    fun notifyToOpenInfoByCode(teamCode: String) {
        val messageEvent = TeamMessageEvent()
        messageEvent.teamCodeToOpen = teamCode
        // Posted sticky so a subscriber that registers after this call still receives the code,
        // unlike the other notify methods, which use plain post.
        EventBus.getDefault().postSticky(messageEvent)
    }

    /// 下载列表完成
    fun notifyDownloadComplete() {
        val messageEvent = TeamMessageEvent()
        messageEvent.myTeamListDownloadComplete = true
        EventBus.getDefault().post(messageEvent)
    }

    /// 申请小队加入完成
    fun notifyApplyFinished() {
        val messageEvent = TeamMessageEvent()
        messageEvent.isApplyFinished = true
        EventBus.getDefault().post(messageEvent)
    }

    /// 下载列表失败
    fun notifyDownloadFail() {
        val messageEvent = TeamMessageEvent()
        messageEvent.myTeamListDownloadFail = true
        EventBus.getDefault().post(messageEvent)
    }

    fun openTeamInfoByCode(context: Context, code: String, listener: TeamInfoPopupDialog.TeamInfoPopupDialogListener? = null, teamLoadedCallback: ((Team) -> Unit)? = null) {
        ApiClient.teamApiServices.getTeamInfo(code).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                // On a transport failure only an error is shown; neither the listener nor
                // teamLoadedCallback is called.
                UIHelper.showError(context, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val apiResult = response.body()
                // The loading indicator is hidden before branching, so both the error path and the
                // success path clear it.
                UIHelper.hideLoading()
                if (apiResult == null || !apiResult.isOk || apiResult.data == null) {
                    UIHelper.showApiError(context, apiResult)
                } else {
                    val team = JSON.parseObject(apiResult.data, Team::class.java)
                    // The callback receives the parsed team before the info page opens.
                    teamLoadedCallback?.invoke(team)
                    PageHelper.openTeamInfo(context, team, listener)
                }
            }
        })
    }

    internal fun loadToMemory(teamList: List<Team>?) {
        myTeamList = teamList?.toMutableList()
        // Sorting after settling gives a new list with the latest lastMessageAt first, e.g. teams
        // at 300, 100, 200 end up ordered 300, 200, 100.
        TeamUtils.settleCloudTeam(myTeamList)
        myTeamList = myTeamList?.sortedByDescending { it.lastMessageAt }?.toMutableList()
    }

    /// 用于新用户指引的小队Demo
    fun getDemoTeam(): Team {
        // Built entirely in memory with cloudId 0 and no network call: two members, the demo user
        // with one completed project and the current user with one open project.
        val team = Team()
        team.cloudId = 0
        team.code = "10000"
        team.name = "一起来健身(示例)"
        team.captainCloudId = UserUtils.current!!.cloudId
        team.projectCount = 2
        team.memberCount = 2
        team.completeProjectCount = 1
        team.todoProjectCount = 2
        team.rank = 1
        team.lastTimeRank = 2
        // Places creation 20 * 24 * 3600 = 1,728,000 units before now, which is twenty days
        // counted in seconds.
        team.createdAt = DateUtils.getInstance().nowTimestamp - 20 * 24 * 3600L

        val demoUser = UserService.getDemoUser()
        val me = UserUtils.current!!
        val projectDemo = ProjectService.getDemoProject(user = demoUser)
        val projectMe = ProjectService.getDemoProject("每天快走一小时", me)
        // Only the current user's demo project has both check times zeroed; the demo user's
        // project keeps whatever getDemoProject set.
        projectMe.lastCheckTime = 0.0
        projectMe.nextCheckTime = 0.0

        val memberDemo = TeamMember()
        memberDemo.projectCount = 1
        memberDemo.completeProjectCount = 1
        memberDemo.projectList = listOf(projectDemo)
        memberDemo.user = demoUser

        val memberMe = TeamMember()
        memberMe.projectCount = 1
        memberMe.completeProjectCount = 0
        memberMe.projectList = listOf(projectMe)
        memberMe.user = me

        team.teamMemberList = listOf(memberDemo, memberMe)

        val teamProjectDemo = TeamProject()
        teamProjectDemo.project = projectDemo
        teamProjectDemo.user = demoUser

        val teamProjectMe = TeamProject()
        teamProjectMe.project = projectMe
        teamProjectMe.user = me

        team.teamProjectList = listOf(teamProjectDemo, teamProjectMe)

        return team
    }


    fun shareTeam(context: Context, team: Team) {
        //分享文本
        val text = "#Goalsome小队分享#邀请你一起加入小队" + team.name + "[" + team.code + "],复制并打开狗剩即可查看小队。"
        ShareService.shareText(context, text)
    }

    fun shareTeamByWX(context: Context, team: Team) {
        //分享文本
        val text = "#Goalsome小队分享#邀请你一起加入小队" + team.name + "[" + team.code + "],复制并打开狗剩即可查看小队。"
        // The cast requires an Activity context; any other Context throws ClassCastException.
        ShareService.shareTextByWX(context as Activity, text)
    }

    /**
     * Last code taken from the clipboard; it is stored even when andOpen is false, so callers can
     * use it later.
     */
    var copiedTeamCode: String? = null

    /// 从剪切板把识别小队代号
    fun readTeamInfoFromCopyBoard(context: Context, andOpen: Boolean = true, openByContext: Boolean = true) {
        var text = StringUtils.getCopyText(context)
        if(text == null){
            return
        }
        // For shared text ending in "[12345],...", splitting on "[" and then "]" yields 12345 as
        // the code.
        if (text.startsWith("#Goalsome小队分享#")) {
            val splits = text.split("[")
            if (splits.size > 1) {
                val codeSplits = splits[1].split("]")
                // split always returns at least one element, so when no "]" follows, everything
                // after the first "[" becomes the code.
                if (codeSplits.size > 0) {
                    if (andOpen) {
                        if (openByContext) {
                            openTeamInfoByCode(context, codeSplits[0])
                        } else {
                            notifyToOpenInfoByCode(codeSplits[0])
                        }
                    }
                    copiedTeamCode = codeSplits[0]
                    // The clipboard is overwritten with an empty string so the same share text is
                    // not recognised again on the next read.
                    StringUtils.copyText(context, "")
                }
            }
        }
    }
}
