package co.ralderex.goalsome2.Model.Service

import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.TeamUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.DAO.GSNotificationDAO
import co.ralderex.goalsome2.Model.Entity.DAO.TeamMessageDAO
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TeamMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Persistent.TeamMessage
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 小队消息: building, sending and storing a team's chat messages, and their unread counts.
 * Messages built here are shown at once; only the copy the server returns is stored.
 */
object TeamMessageService {

    private const val CATEGORY_TEXT = "Text"
    private const val CATEGORY_PHOTO = "Photo"
    private const val CATEGORY_TWEET = "Tweet"
    private const val CATEGORY_PROJECT_STATUS = "ProjectStatus"
    private const val CATEGORY_SYSTEM = "System"

    // 文字或图片消息
    fun getMessageEntity(text: String?, imagePath: String?, teamCloudId: Long): TeamMessage {
        val message = getLocalMessage(if (imagePath != null) CATEGORY_PHOTO else CATEGORY_TEXT, teamCloudId)
        message.content = text
        // A local path until the upload gives the photo's URL.
        message.photoUrl = imagePath
        return message
    }

    // 项目开始或暂停
    fun getProjectMessage(project: Project, newStatus: String, teamCloudId: Long): TeamMessage {
        val message = getLocalMessage(CATEGORY_PROJECT_STATUS, teamCloudId)
        message.subCategory = newStatus
        message.metaData = JSON.toJSONString(project)
        return message
    }

    // 打卡动态
    fun getTweetMessage(tweet: Tweet, teamCloudId: Long): TeamMessage {
        val message = getLocalMessage(CATEGORY_TWEET, teamCloudId)
        tweet.user?.let { message.sender = it }
        message.metaData = JSON.toJSONString(tweet)
        return message
    }

    private fun getLocalMessage(category: String, teamCloudId: Long): TeamMessage {
        val message = TeamMessage()
        message.category = category
        message.teamCloudId = teamCloudId
        message.sender = UserUtils.getCurrent()
        // Own messages never count as unread.
        message.isRead = true
        message.createdAt = DateUtils.getInstance().nowTimestamp
        return message
    }

    /**
     * Sends a text or photo message (team/sendMsg). The server's copy is stored as read; the
     * message already shown stays as it is.
     */
    fun doSubmitMsg(context: Context, message: TeamMessage) {
        ApiClient.teamApiServices.sendMessage(message.content, message.photoUrl, message.teamCloudId).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, "消息发送失败")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result == null || !result.isOk) {
                    UIHelper.showApiError(context, result, "消息发送失败")
                    return
                }
                // Ends the upload spinner of a photo message.
                UIHelper.hideLoading()
                val saved = result.data?.let { JSON.parseObject(it, TeamMessage::class.java) } ?: return
                if (saved.cloudId == null) return
                if (saved.teamCloudId == null) saved.teamCloudId = message.teamCloudId
                saved.isRead = true
                if (TeamMessageDAO.save(saved)) settleTeam(saved.teamCloudId)
            }
        })
    }

    /**
     * A message from another member, downloaded with the notifications: stored, then its team in
     * the team list and the screens showing it are told.
     */
    fun saveReceivedMessage(message: TeamMessage) {
        if (!TeamMessageDAO.save(message)) return
        settleTeam(message.teamCloudId)
        val event = TeamMessageEvent()
        event.newMessage = message
        EventBus.getDefault().post(event)
    }

    /**
     * Refreshes the unread count and last message time of the team in the team list.
     */
    private fun settleTeam(teamCloudId: Long) {
        val team = TeamService.myTeamList?.firstOrNull { it.cloudId == teamCloudId } ?: return
        TeamUtils.settleCloudTeam(listOf(team))
    }

    /**
     * Shown in the demo team while the team guide is unfinished, newest first.
     */
    fun getDemoMessage(): ArrayList<TeamMessage> {
        val now = DateUtils.getInstance().nowTimestamp
        val demoUser = UserService.getDemoUser()
        val demoProject = ProjectService.getDemoProject(user = demoUser)
        val list = ArrayList<TeamMessage>()

        val text = getLocalMessage(CATEGORY_TEXT, 0)
        text.sender = demoUser
        text.content = "今天也完成了，大家一起加油！"
        text.createdAt = now - 60
        list.add(text)

        val tweet = getTweetMessage(TweetService.getDemoTweet(project = demoProject), 0)
        tweet.createdAt = now - 10 * 60
        list.add(tweet)

        val start = getProjectMessage(demoProject, "ProjectStart", 0)
        start.sender = demoUser
        start.createdAt = now - 40 * 60
        list.add(start)

        val system = getLocalMessage(CATEGORY_SYSTEM, 0)
        system.content = "这是一个示例小队：队友开始项目、打卡和发言都会出现在这里"
        system.createdAt = now - 60 * 60
        list.add(system)

        return list
    }

    // 分页读取本地消息, 每页30条
    fun fetchMessage(lastMessageTime: Double?, teamCloudId: Long): List<TeamMessage>? =
            TeamMessageDAO.findAll(lastMessageTime, teamCloudId)

    /**
     * Marks read the team's messages and their notifications, then tells the team list.
     */
    fun markIsReadByTeam(teamCloudId: Long) {
        TeamMessageDAO.markIsReadByTeam(teamCloudId)
        GSNotificationDAO.fetchUnReadTeamMessageNotificationList()?.forEach {
            if (it.teamCloudId == teamCloudId) GSNotificationDAO.markIsRead(it)
        }
        val event = TeamMessageEvent()
        event.readingStatusChangedTeamId = teamCloudId
        EventBus.getDefault().post(event)
        refreshUnReadNotificationCount()
    }

    /**
     * Sticky, so the main screen's badge gets it even when it registers later.
     */
    fun refreshUnReadNotificationCount() {
        EventBus.getDefault().postSticky(TeamMessageEvent())
    }

    fun getUnReadCountOfTeamMessage(): Int = TeamMessageDAO.getUnReadCount()
}
