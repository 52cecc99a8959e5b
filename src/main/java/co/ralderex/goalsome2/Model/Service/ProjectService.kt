/*
 * Keeps an in-memory cache of the user's projects and broadcasts project changes on the EventBus.
 * It also wraps the project API calls (start, pause, reset, finish, re-challenge, delete, fetch),
 * stores drafts, schedules reminder alarms and computes summary figures from the cached list and
 * from tweets. Server replies arrive as Retrofit callbacks whose string `data` is parsed with
 * fastjson. `myProjects` is filled by `reloadLocal` or by a successful `downloadMyProjects`. Until
 * then it is null, and the lookups and statistics below act as if there are no projects.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.AlarmTimerUtil
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ImageUtils
import co.ralderex.goalsome2.Model.Entity.DAO.ProjectDAO
import co.ralderex.goalsome2.Model.Entity.DAO.ProjectDraftDAO
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Persistent.ProjectDraft
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectTag
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Receiver.AlarmReceiver
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.HashMap
import kotlin.math.floor

object ProjectService {

    /**
     * Shared cache that every lookup and statistic in this object reads; null means nothing has
     * been loaded yet, which is different from an empty list.
     */
    var myProjects: List<Project>? = null
    /**
     * The property already generates a JVM getter called getMyProjects, so this function needs a
     * different JVM name to avoid a signature clash; from Kotlin both return the same cached list.
     */
    @JvmName("myProjectsFun") fun getMyProjects() = myProjects

    /**
     * Replaces the cache with whatever the DAO holds and then tells subscribers, so they never
     * read the list before it is updated.
     */
    fun reloadLocal() {
        myProjects = ProjectDAO.findAll()
        notifyLocalChanged()
    }

    fun notifyLocalChanged() {
        val messageEvent = ProjectMessageEvent()
        messageEvent.isProjectChanged = true
        EventBus.getDefault().post(messageEvent)
    }

    fun notifyRedownloadToday() {
        val messageEvent = ProjectMessageEvent()
        messageEvent.shouldReloadToday = true
        EventBus.getDefault().post(messageEvent)
    }

    /**
     * Along with the deleted id, the deleted project's cloud id is also sent as the paused id, so
     * subscribers that track running projects can stop it.
     */
    internal fun notifyProjectDeleted(project: Project) {
        val messageEvent = ProjectMessageEvent()
        messageEvent.shouldReloadToday = true
        messageEvent.deletedProjectId = project.cloudId
        messageEvent.projectCloudIdPaused = project.cloudId
        EventBus.getDefault().post(messageEvent)
    }

    /**
     * A finished project is reported as paused but not deleted, and today's data is flagged for
     * reload.
     */
    internal fun notifyProjectFinished(project: Project) {
        val messageEvent = ProjectMessageEvent()
        messageEvent.shouldReloadToday = true
        messageEvent.projectCloudIdPaused = project.cloudId
        EventBus.getDefault().post(messageEvent)
    }

    internal fun notifyProjectReChallenged(project: Project) {
        val messageEvent = ProjectMessageEvent()
        messageEvent.shouldReloadToday = true
        EventBus.getDefault().post(messageEvent)
    }

    fun notifyProjectUpdated(project: Project) {
        val messageEvent = ProjectMessageEvent()
        messageEvent.updatedProject = project
        EventBus.getDefault().post(messageEvent)
    }

    /**
     * Posted sticky, so a subscriber that registers after this call still receives the newly
     * created project.
     */
    fun notifyProjectCreated(project: Project) {
        val messageEvent = ProjectMessageEvent()
        messageEvent.createdProject = project
        EventBus.getDefault().postSticky(messageEvent)
    }

    /**
     * Returns null when the cache is not loaded or no cached project has that cloud id.
     */
    fun getByCloudId(cloudId: Long): Project? {
        return myProjects?.firstOrNull { it.cloudId == cloudId }
    }

    /**
     * The project is marked not working and its notification is hidden only when the server
     * reports success; any other reply or a network failure just shows an error message.
     */
    fun resetTimeOfProject(context: Context, project: Project) {
        UIHelper.showLoading(context)
        ApiClient.projectApiServices.reset(project.cloudId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult != null && apiResult.isOk) {
                    UIHelper.hideLoading()
                    project.isWorking = false
                    NotificationService.hideWorkingProjectNotification(context, project)
                    notifyRedownloadToday()
                    return
                }
                UIHelper.showError(context, "重置失败，请稍候再试")
            }

            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showError(context, "重置失败，请稍候再试")
            }
        })
    }

    /**
     * Completion always runs exactly once: with the server's `data` string on success, and with
     * null if the file cannot be turned into a request body, the call fails, or the reply is not
     * ok or has no data.
     */
    fun upload(filePath: String, uploadCompletion: (String?) -> Unit) {
        val imageRequestBody = ImageUtils.imagePathToRequestBody(filePath)
        if (imageRequestBody == null) {
            uploadCompletion(null)
            return
        }

        ApiClient.tweetApiServices.upload(imageRequestBody).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                uploadCompletion(null)
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult == null || !apiResult.isOk || apiResult.data == null) {
                    uploadCompletion(null)
                    return
                }
                uploadCompletion(apiResult.data)
            }
        })
    }

    /**
     * Persists first and then swaps the cache, so tag extraction and working-state joining both
     * see the same list that was just saved.
     */
    private fun saveProjects(projects: List<Project>) {
        ProjectDAO.saveAll(projects.toMutableList())
        myProjects = projects
        TagService.saveMyTags(projects)
        ProjectWorkingService.joinAll(projects)
    }

    /**
     * Fetches the server's project list and makes it the local state; notifyLocalChanged fires on
     * every outcome so screens refresh even when they must keep showing the old cache.
     */
    fun downloadMyProjects(context: Context) {
        ApiClient.projectApiServices.mine().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showError(context, "无法访问格式网络")
                notifyLocalChanged()
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult != null && apiResult.isOk) {
                    UIHelper.hideKeyboard(context)
                    // Alarms are scheduled only after saveProjects, because
                    // addLocalNotificationForProjects reads the freshly replaced cache.
                    saveProjects(JSON.parseArray(apiResult.data, Project::class.java))
                    UserSettingUtils.lastProjectRefreshTime = DateUtils.getInstance().nowTimestampInMillis.toLong()
                    addLocalNotificationForProjects(context)
                } else {
                    UIHelper.showApiError(context, apiResult)
                }
                notifyLocalChanged()
            }
        })
    }

    /**
     * Asks the server to start the project when isWorking is true and to pause it otherwise;
     * complete gets (true, parsed project or null) on success and (false, null) on any failure.
     */
    fun toggleProjectStatus(context: Context, localProject: Project, isWorking: Boolean, complete: (Boolean, Project?) -> Unit) {
        // One callback serves both calls, and isWorking is captured so that only a successful
        // start joins the project to the working service.
        val startPauseCallback = object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                complete(false, null)
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult != null && apiResult.isOk) {
                    var project: Project? = null
                    if (apiResult.data != null) {
                        project = JSON.parseObject(apiResult.data, Project::class.java)
                    }
                    if (project != null) {
                        ProjectDAO.save(project)
                    }
                    if (isWorking)
                        // The join uses the caller's local project and its unchecked seconds, not
                        // the server copy parsed above.
                        ProjectWorkingService.join(localProject.cloudId, localProject.localUncheckSecond)
                    addLocalNotificationForProjects(context)
                    complete(true, project)
                    return
                }
                complete(false, null)
            }
        }
        if (isWorking) {
            ApiClient.projectApiServices.start(localProject.cloudId).enqueue(startPauseCallback)
        } else {
            ApiClient.projectApiServices.pause(localProject.cloudId).enqueue(startPauseCallback)
            // On pause the notification is hidden right away, before the server has answered, so
            // it is gone even if the pause request fails.
            NotificationService.hideWorkingProjectNotification(context, localProject)
        }
    }

    /**
     * Fetches a single project by cloud id and opens its detail page; errors show the server
     * message if one came back, otherwise a fixed network message.
     */
    fun openProjectByCloudId(context: Context, projectCloudId: Long) {
        UIHelper.showLoading(context)
        ApiClient.projectApiServices.get(projectCloudId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult != null && apiResult.isOk) {
                    UIHelper.hideLoading()
                    val project = JSON.parseObject(apiResult.data, Project::class.java)
                    PageHelper.openProjectDetail(context, project)
                    return
                }
                if (apiResult != null) {
                    UIHelper.showError(context, apiResult.msg)
                } else {
                    UIHelper.showError(context, "无法访问格式网络")
                }

            }

            override fun onFailure(call: Call<ApiResult>?, t: Throwable) {
                UIHelper.showError(context, t.toString())
            }
        })
    }

    /**
     * After success, listeners are told the project has finished, and team data is downloaded
     * again only when the project belongs to a team.
     */
    fun finish(context: Context, project: Project, completion: (Boolean) -> Unit) {
        UIHelper.showLoading(context)
        ApiClient.projectApiServices.finish(project.cloudId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult != null && apiResult.isOk) {
                    UIHelper.showError(context, "成功完结了该项目")
                    notifyProjectFinished(project)
                    if (TeamService.isProjectInTeam(project)) {
                        TeamService.downloadMyTeamList(context, false)
                    }
                    completion(true)
                    return
                }
                if (apiResult != null) {
                    UIHelper.showError(context, apiResult.msg)
                } else {
                    UIHelper.showError(context, "无法访问格式网络")
                }
                completion(false)
            }

            override fun onFailure(call: Call<ApiResult>?, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
                completion(false)
            }
        })
    }

    /**
     * Success posts a reload-today event without a paused id, the reverse of finish.
     */
    fun reChallenge(context: Context, project: Project, completion: (Boolean) -> Unit) {
        UIHelper.showLoading(context)
        ApiClient.projectApiServices.rechallenge(project.cloudId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult != null && apiResult.isOk) {
                    UIHelper.showError(context, "继续挑战该项目")
                    notifyProjectReChallenged(project)
                    completion(true)
                    return
                }
                if (apiResult != null) {
                    UIHelper.showError(context, apiResult.msg)
                } else {
                    UIHelper.showError(context, "无法访问格式网络")
                }
                completion(false)
            }

            override fun onFailure(call: Call<ApiResult>?, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
                completion(false)
            }
        })
    }

    /**
     * Follows the same pattern as finish, but posts a deletion event; on failure it shows the
     * throwable's text instead of a fixed message.
     */
    fun delete(context: Context, project: Project, completion: (Boolean) -> Unit) {
        UIHelper.showLoading(context, "删除中..若动态较多则耗时较长")
        ApiClient.projectApiServices.delete(project.cloudId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val apiResult = response?.body()
                if (apiResult != null && apiResult.isOk) {
                    UIHelper.showError(context, "删除成功")
                    notifyProjectDeleted(project)
                    if (TeamService.isProjectInTeam(project)) {
                        TeamService.downloadMyTeamList(context, false)
                    }
                    completion(true)
                    return
                }
                if (apiResult != null) {
                    UIHelper.showError(context, apiResult.msg)
                } else {
                    UIHelper.showError(context, "无法访问格式网络")
                }
                completion(false)
            }

            override fun onFailure(call: Call<ApiResult>?, t: Throwable) {
                UIHelper.showError(context, t.toString())
                completion(false)
            }
        })
    }

    /**
     * Returns 0 both when the cache is not loaded and when it is empty.
     */
    fun unfinishedProjectCount(): Int {
        return myProjects?.count { !it.isFinished } ?: 0
    }

    fun saveDraft(projectCloudId: Long, content: String?, pathList: List<String>?) {
        ProjectDraftDAO.save(projectCloudId, content, pathList?.toMutableList())
    }

    fun loadDraft(projectCloudId: Long): ProjectDraft? {
        return ProjectDraftDAO.load(projectCloudId)
    }

    fun clearDraft(projectCloudId: Long) {
        ProjectDraftDAO.clearDraft(projectCloudId)
    }

    /**
     * Sets one alarm per cached project that has reminders on and a positive next check day start;
     * the project's cloud id, cut down to Int, serves as the alarm id.
     */
    fun addLocalNotificationForProjects(context: Context) {
        myProjects?.forEach { project ->
            if (project.minutesOfNotifyBeforeDeadline >= 0) { // notification check is on
                val nextCheckTimeZero = ProjectUtils.getNextCheckTimeZero(project)
                if (nextCheckTimeZero > 0) {
                    // The deadline offset is added to the day start and the reminder lead time in
                    // minutes is subtracted as seconds, e.g. 1_000_000 + 3600 - 10 * 60 =
                    // 1_003_000.
                    val nextNotifyTime = nextCheckTimeZero + project.deadline - project.minutesOfNotifyBeforeDeadline * 60
                    if (nextNotifyTime > 0) {
                        val extras: MutableMap<String, java.io.Serializable> = HashMap()
                        extras.put("title", project.name)
                        extras.put("msg", "准备好开始了吗?")
                        extras.put("projectId", project.cloudId)
                        AlarmTimerUtil.setAlarmTimer(
                                context,
                                project.cloudId.toInt(),
                                nextNotifyTime.toLong(),
                                AlarmReceiver.ACTION_PROJECT_START_ALARM,
                                extras
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds an unsaved sample project with fixed progress, level and score; the !! below throws
     * if no user is passed and there is no current user.
     */
    fun getDemoProject(name: String = "每天跑步五公里(示例)", user: User? = UserUtils.getCurrent()): Project {
        val project = Project()
        project.cloudId = 0
        project.name = name
        project.user = user
        project.userCloudId = project.user!!.cloudId
        project.progress = 3
        project.duration = 30
        project.createdAt = DateUtils.getInstance().nowTimestamp
        project.currentLevelCheckTimes = 2
        project.level = 5
        project.frequency = arrayListOf(1)
        project.frequencyType = ProjectUtils.FREQUENCY_TYPE_DAY
        project.lastCheckTime = DateUtils.getInstance().nowTimestamp
        project.score = 25L
        // The next check is set one day (86400 seconds) after now, matching the daily frequency of
        // 1.
        project.nextCheckTime = DateUtils.getInstance().nowTimestamp + 86400
        return project
    }

    /**
     * Returns the unfinished project with the most days since its last check, together with that
     * number of days; a lastCheckTime of 0.0 means never checked, so such projects are skipped.
     */
    fun getMyProjectOfLongTimeNoCheck(): Pair<Project?, Int> {
        if (myProjects == null) return Pair(null, 0)
        var dayOfProjectNoTweet = 0
        var projectNoTweet: Project? = null
        myProjects!!.forEach { project ->
            if (!project.isFinished && project.lastCheckTime != 0.0) {
                val dayNumber = DateUtils.getInstance().daysTillNow(project.lastCheckTime)
                // The comparison is strict, so among ties the first project in cache order wins,
                // and if every project has 0 days the result stays (null, 0).
                if (dayNumber > dayOfProjectNoTweet) {
                    dayOfProjectNoTweet = dayNumber
                    projectNoTweet = project
                }
            }
        }
        return Pair(projectNoTweet, dayOfProjectNoTweet)
    }

    /**
     * Finds the project with the most tweets in the list and returns (count, project) together
     * with that project's tags; the project is null when the id is null, not positive, or not in
     * the cache.
     */
    fun getRecentFocus(recentTweets: List<Tweet>): Pair<Pair<Int, Project?>, List<ProjectTag>?> {
        val tweetCountOfProject: MutableMap<Long?, Int> = HashMap()
        // Counts tweets per project id; a null id is counted as its own key. E.g. ids 5, 5, 7 give
        // {5: 2, 7: 1}.
        recentTweets.forEach { tweet ->
            if (tweetCountOfProject[tweet.projectId] == null) {
                tweetCountOfProject[tweet.projectId] = 0
            }
            tweetCountOfProject[tweet.projectId] = tweetCountOfProject[tweet.projectId]!! + 1
        }
        var maxProjectCloudId: Long? = null
        var maxTweetCount = 0
        // Strict comparison keeps the first maximum met, but HashMap iteration order is not
        // defined, so a tie may resolve to either project.
        for ((projectCloudId, tweetCount) in tweetCountOfProject) {
            if (tweetCount > maxTweetCount) {
                maxTweetCount = tweetCount
                maxProjectCloudId = projectCloudId
            }
        }

        var project: Project? = null
        if (maxProjectCloudId != null && maxProjectCloudId > 0 && myProjects != null) {
            project = myProjects!!.firstOrNull { it.cloudId == maxProjectCloudId }
        }

        var projectTags: List<ProjectTag>? = null
        // Tags are looked up only when the project lists tag ids; otherwise the tag part of the
        // result stays null.
        if (project != null && project.tagIds.isNotEmpty()) {
            projectTags = TagService.getTagsByProject(project)
        }

        return Pair(Pair(maxTweetCount, project), projectTags)
    }

    // returns finished, total
    fun getLastWeekProgress(tweets: List<Tweet>): Pair<Int, Int> {
        // The counting window is the seven days (604800 seconds) ending at the start of
        // lastMonday's day: it includes lastLastMonday and excludes lastMonday.
        val lastMonday = DateUtils.getInstance().lastMondayGSZeroTimestamp()
        val lastLastMonday = lastMonday - 604800
        var lastTotal = 0
        var lastFound = 0
        myProjects?.forEach { project ->
            if (!project.isFinished) {
                val gsTimestamp = DateUtils.getInstance().getGSZeroTimestamp(project.createdAt)
                var count: Int = when {
                    // For a project created before the window, the full week is counted: a day
                    // frequency [n] gives floor(7 / n) checks ([2] gives 3), and any other type
                    // gives one check per listed weekday.
                    gsTimestamp < lastLastMonday -> {
                        if (project.frequencyType == ProjectUtils.FREQUENCY_TYPE_DAY) {
                            floor(7.0 / project.frequency[0]).toInt()
                        } else {
                            project.frequency.size
                        }
                    }
                    // For a project created inside the window, only the remaining days are
                    // counted. Created 3 days before lastMonday with day frequency [1], this gives
                    // 3. A weekday project counts only the listed weekdays that are on or after
                    // its creation weekday.
                    gsTimestamp >= lastLastMonday && gsTimestamp < lastMonday -> {
                        val daysOneWeek = (lastMonday - gsTimestamp) / 86400
                        if (project.frequencyType == ProjectUtils.FREQUENCY_TYPE_DAY) {
                            floor(daysOneWeek / project.frequency[0]).toInt()
                        } else {
                            val weekDay = DateUtils.getInstance().getCustomWeekday(gsTimestamp.toLong())
                            project.frequency.filter { it >= weekDay }.size
                        }
                    }
                    else -> 0
                }
                // The expected count is capped at the checks still left, so a project with
                // duration 30 and progress 29 adds at most 1.
                if (count > project.duration - project.progress) {
                    count = project.duration - project.progress
                }
                lastTotal += count
            }
        }
        // Each tweet whose day start falls in the same window counts as one finished check,
        // whatever project it belongs to.
        tweets.forEach { tweet ->
            val timestamp = DateUtils.getInstance().getGSZeroTimestamp(tweet.createdAt)
            if (timestamp >= lastLastMonday && timestamp < lastMonday) {
                lastFound++
            }
        }
        return Pair(lastFound, if (lastFound > lastTotal) lastFound else lastTotal) // total never below finished
    }
}
