package co.ralderex.goalsome2.Model.Service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.logUtils.Logs
import co.ralderex.goalsome2.Model.Entity.DAO.GSNotificationDAO
import co.ralderex.goalsome2.Model.Entity.MessageEvent.BadgeNotificationMessageEvent
import co.ralderex.goalsome2.Model.Entity.MessageEvent.NotificationMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Conversation
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Entity.Temporary.SimpleNotification
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper
import co.ralderex.goalsome2.View.Main.MainActivity

import com.alibaba.fastjson.JSON
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushManager
import com.tencent.android.tpush.XGPushTextMessage

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 通知服务: push binding, the download of unread notifications (user/unread) into the local store,
 * read marking, badge events, the notification texts and the system notifications of the app.
 */
object NotificationService {

    // GSNotification.category values
    private const val CATEGORY_CHAT_MESSAGE = "ChatMessage"
    private const val CATEGORY_TEAM_MESSAGE = "TeamMessage"
    private const val CATEGORY_TWEET_AGREEMENT = "TweetAgreement"
    private const val CATEGORY_TWEET_COMMENT = "TweetComment"
    private const val CATEGORY_DISCUSS_AGREEMENT = "DiscussAgreement"
    private const val CATEGORY_DISCUSS_COMMENT = "DiscussComment"
    private const val CATEGORY_TEAM_APPLY = "TeamApply"
    private const val CATEGORY_TEAM_APPLY_AGREED = "TeamApplyAgreed"

    private const val CHANNEL_REMINDER = "ProjectReminder"
    private const val CHANNEL_WORKING = "ProjectWorking"
    private const val WORKING_NOTIFICATION_TAG = "WorkingProject"

    private val handler = Handler(Looper.getMainLooper())
    private var pendingDownload: Runnable? = null

    // 绑定推送
    fun bind(context: Context) {
        if (UserUtils.getCurrent() == null) return
        XGPushManager.registerPush(context.applicationContext, object : XGIOperateCallback {
            override fun onSuccess(data: Any?, flag: Int) {
                val token = data?.toString()
                if (token.isNullOrEmpty()) return
                ApiClient.userApiServices.bind(token).enqueue(object : Callback<ApiResult> {
                    override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                        Logs.e("推送绑定失败")
                    }

                    override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                        if (response?.body()?.isOk != true) Logs.e("推送绑定失败")
                    }
                })
            }

            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                Logs.e("推送注册失败 $errCode $msg")
            }
        })
    }

    // 解绑推送
    fun unbind(context: Context) {
        XGPushManager.unregisterPush(context.applicationContext)
        // Runs after logout, so the request usually goes out without the user's headers.
        ApiClient.userApiServices.unbind().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                Logs.e("推送解绑失败")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
            }
        })
    }

    /**
     * 透传消息: the push only says that something new is waiting, so an unknown notification
     * starts a download of all unread ones.
     */
    fun handleNewNotification(context: Context, message: XGPushTextMessage, notification: SimpleNotification?) {
        if (notification == null || UserUtils.getCurrent() == null) return
        val cloudId = notification.cloudId
        if (cloudId != null && GSNotificationDAO.find(cloudId) != null) return
        downloadUnReadNotifications(context.applicationContext, false)
    }

    /**
     * 下载未读通知. Each new notification is stored; a chat message also goes to the chat store and
     * its conversation, a team message to the team store. Then the lists and badges are told.
     */
    fun downloadUnReadNotifications(context: Context, isErrorVisible: Boolean = true) {
        if (UserUtils.getCurrent() == null) return
        ApiClient.userApiServices.unread().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                if (isErrorVisible) UIHelper.showError(context, "无法获取通知")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result == null || !result.isOk) {
                    if (isErrorVisible) UIHelper.showApiError(context, result, "无法获取通知")
                    return
                }
                val notificationList = JSON.parseArray(result.data, GSNotification::class.java)
                notificationList?.forEach { saveNotification(it) }

                val event = NotificationMessageEvent()
                event.isAllNotificationDownloaded = true
                EventBus.getDefault().post(event)
                refreshUnReadNotificationCount()
                TeamMessageService.refreshUnReadNotificationCount()
            }
        })
    }

    /**
     * Downloads after the delay; calls made while one is waiting are folded into it.
     */
    fun downloadUnReadNotificationsASAP(context: Context, delaySeconds: Double) {
        val appContext = context.applicationContext
        pendingDownload?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            pendingDownload = null
            downloadUnReadNotifications(appContext, false)
        }
        pendingDownload = runnable
        handler.postDelayed(runnable, (delaySeconds * 1000).toLong())
    }

    private fun saveNotification(notification: GSNotification) {
        // Already stored notifications were handled when they first came.
        if (notification.cloudId == null || GSNotificationDAO.find(notification.cloudId) != null) return

        val teamMessage = notification.teamMessage
        if (teamMessage != null) {
            if (notification.teamCloudId == null) notification.teamCloudId = teamMessage.teamCloudId
            if (teamMessage.teamCloudId == null) teamMessage.teamCloudId = notification.teamCloudId
        }
        // Stored first, so the unread counts worked out below already include it.
        GSNotificationDAO.save(notification)

        when (notification.category) {
            CATEGORY_CHAT_MESSAGE -> notification.chatMessage?.let {
                // The conversation is looked up by this id, so a message without one is only kept
                // as a notification.
                if (it.conversationId != null) ChatService.saveMessage(it, null, true)
            }
            CATEGORY_TEAM_MESSAGE -> teamMessage?.let {
                if (it.cloudId != null && it.teamCloudId != null) TeamMessageService.saveReceivedMessage(it)
            }
        }
    }

    // 通知会话有更新
    fun notifyConversation(conversation: Conversation) {
        // The unread count is not stored; it is the number of unread chat notifications of it.
        conversation.unReadCount = GSNotificationDAO.fetchUnReadChatMessageNotificationList()
                ?.count { it.chatMessage?.conversationId == conversation.cloudId } ?: 0
        val event = NotificationMessageEvent()
        event.updatedConversation = conversation
        EventBus.getDefault().post(event)
    }

    // 成为狗剩宝用户
    fun notifyIsBaoUser() {
        val event = BadgeNotificationMessageEvent()
        event.isBaoUser = true
        EventBus.getDefault().post(event)
    }

    /**
     * Sticky, so the main screen gets it even when it registers later.
     */
    fun refreshUnReadNotificationCount() {
        EventBus.getDefault().postSticky(BadgeNotificationMessageEvent())
    }

    fun getUnReadCountWithOutTeamMessage(): Int = GSNotificationDAO.getUnReadCountWithOutTeamMessage()

    fun fetchUnReadOtherNotificationList(): List<GSNotification>? = GSNotificationDAO.fetchUnReadOtherNotificationList()

    fun getLastOtherNotification(): GSNotification? = GSNotificationDAO.getLastOtherNotification()

    fun fetchUnReadChatMessageNotificationList(): List<GSNotification>? = GSNotificationDAO.fetchUnReadChatMessageNotificationList()

    fun fetchOtherNotificationList(lastTimeStamp: Double?, limit: Int): MutableList<GSNotification>? =
            GSNotificationDAO.fetchOtherNotificationList(lastTimeStamp, limit)

    /**
     * The local notifications are marked only after the server accepted it.
     */
    fun markAllOtherNotificationIsRead(context: Context, completion: (Boolean) -> Unit) {
        ApiClient.chatApiServices.markAllOtherIsRead().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
                completion(false)
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result == null || !result.isOk) {
                    UIHelper.showApiError(context, result)
                    completion(false)
                    return
                }
                GSNotificationDAO.markAllOtherNotificationIsRead()
                val event = NotificationMessageEvent()
                event.isAllReadingStateChanged = true
                EventBus.getDefault().post(event)
                refreshUnReadNotificationCount()
                completion(true)
            }
        })
    }

    fun markOtherNotificationIsRead(notificationCloudId: Long) {
        ApiClient.chatApiServices.markOneNotificationIsRead(notificationCloudId).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                Logs.e("标记通知已读失败")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                if (response?.body()?.isOk != true) return
                val notification = GSNotificationDAO.find(notificationCloudId) ?: return
                GSNotificationDAO.markIsRead(notification)
                val event = NotificationMessageEvent()
                event.readingStateChangedOtherNotification = notification
                EventBus.getDefault().post(event)
                refreshUnReadNotificationCount()
            }
        })
    }

    /**
     * Marks read the chat notifications of the conversation with this user; local only.
     */
    fun markIsReadByChatReceiver(receiverCloudId: Long) {
        GSNotificationDAO.fetchUnReadChatMessageNotificationList()?.forEach {
            val message = it.chatMessage
            if (message?.sender?.cloudId == receiverCloudId || message?.receiver?.cloudId == receiverCloudId) {
                GSNotificationDAO.markIsRead(it)
            }
        }
        val event = NotificationMessageEvent()
        event.readingStateChangedReceiverId = receiverCloudId
        EventBus.getDefault().post(event)
        refreshUnReadNotificationCount()
    }

    fun getNotificationSender(notification: GSNotification): User? {
        return notification.sender
                ?: notification.tweetAgreement?.user
                ?: notification.discussAgreement?.user
                ?: notification.comment?.sender
                ?: notification.teamApply?.sender
                ?: notification.chatMessage?.sender
    }

    /**
     * brief is the one-line summary under the title "通知", so it names the sender and leaves out
     * comment texts and apply messages; the full text goes beside the sender's name and face.
     */
    fun getNotificationDesc(notification: GSNotification, brief: Boolean): CharSequence {
        val teamName = notification.teamApply?.team?.name ?: ""
        val isJoinRequest = notification.teamApply?.category == "WantToJoin"
        val action = when (notification.category) {
            CATEGORY_CHAT_MESSAGE -> notification.chatMessage?.let { "给你发了私信: " + ChatService.getMessageDesc(it) } ?: "给你发了私信"
            CATEGORY_TEAM_MESSAGE -> "在小队中发了消息"
            CATEGORY_TWEET_AGREEMENT -> "赞了你的动态"
            CATEGORY_TWEET_COMMENT -> "评论了你的动态"
            CATEGORY_DISCUSS_AGREEMENT -> "赞了你的帖子"
            CATEGORY_DISCUSS_COMMENT -> "评论了你的帖子"
            CATEGORY_TEAM_APPLY -> if (isJoinRequest) "申请加入小队「$teamName」" else "邀请你加入小队「$teamName」"
            CATEGORY_TEAM_APPLY_AGREED -> if (isJoinRequest) "同意你加入小队「$teamName」" else "接受邀请加入了小队「$teamName」"
            else -> "发来一条新通知"
        }
        if (brief) {
            val name = getNotificationSender(notification)?.username ?: "有人"
            return "$name $action"
        }
        val detail = when (notification.category) {
            CATEGORY_TWEET_COMMENT, CATEGORY_DISCUSS_COMMENT -> notification.comment?.content
            CATEGORY_TEAM_APPLY -> notification.teamApply?.msg
            else -> null
        }
        return if (detail.isNullOrEmpty()) action else "$action: $detail"
    }

    /**
     * Opens what the notification is about: the tweet or discuss (downloaded by id), the apply to
     * handle, or the team that was joined.
     */
    fun openNotificationDetail(context: Context, notification: GSNotification) {
        when (notification.category) {
            CATEGORY_TWEET_AGREEMENT, CATEGORY_TWEET_COMMENT -> {
                val tweetCloudId = notification.tweetAgreement?.tweetCloudId ?: notification.comment?.tweetCloudId
                if (tweetCloudId != null) openTweet(context, tweetCloudId)
            }
            CATEGORY_DISCUSS_AGREEMENT, CATEGORY_DISCUSS_COMMENT -> {
                val discussCloudId = notification.discussAgreement?.discussCloudId ?: notification.comment?.discussCloudId
                if (discussCloudId != null) openDiscuss(context, discussCloudId)
            }
            CATEGORY_TEAM_APPLY -> {
                val teamApply = notification.teamApply
                val team = teamApply?.team
                if (teamApply != null && team != null) PageHelper.openTeamHandleApply(context, team, teamApply)
            }
            CATEGORY_TEAM_APPLY_AGREED -> {
                val team = notification.teamApply?.team ?: return
                // My own copy of the team has the members and projects the detail screen shows.
                val myTeam = TeamService.myTeamList?.firstOrNull { it.cloudId == team.cloudId }
                if (myTeam != null) PageHelper.openTeamDetail(context, myTeam)
                else PageHelper.openTeamInfo(context, team)
            }
        }
    }

    private fun openTweet(context: Context, tweetCloudId: Long) {
        UIHelper.showLoading(context)
        ApiClient.tweetApiServices.get(tweetCloudId).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk && result.data != null) {
                    UIHelper.hideLoading()
                    PageHelper.openTweetDetail(context, JSON.parseObject(result.data, Tweet::class.java))
                } else {
                    UIHelper.showApiError(context, result, "该动态已不存在")
                }
            }
        })
    }

    private fun openDiscuss(context: Context, discussCloudId: Long) {
        UIHelper.showLoading(context)
        ApiClient.discussApiServices.get(discussCloudId).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk && result.data != null) {
                    UIHelper.hideLoading()
                    PageHelper.openDiscussDetail(context, JSON.parseObject(result.data, Discuss::class.java))
                } else {
                    UIHelper.showApiError(context, result, "该帖子已不存在")
                }
            }
        })
    }

    // 项目开始提醒
    fun showLocalNotification(context: Context, title: String, message: String, whenMillis: Long) {
        val notification = NotificationCompat.Builder(context, CHANNEL_REMINDER)
                .setSmallIcon(getSmallIcon(context))
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(whenMillis)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(getMainIntent(context))
                .build()
        // One reminder per project name: a newer one replaces the older.
        getNotificationManager(context).notify(title.hashCode(), notification)
    }

    /**
     * Ongoing while the project's timer runs; called again every second with the new time.
     */
    fun showWorkingProjectNotification(context: Context, project: Project, text: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_WORKING)
                .setSmallIcon(getSmallIcon(context))
                .setContentTitle(project.name)
                .setContentText("进行中 $text")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(getMainIntent(context))
                .build()
        getNotificationManager(context).notify(WORKING_NOTIFICATION_TAG, project.cloudId?.toInt() ?: 0, notification)
    }

    fun hideWorkingProjectNotification(context: Context, project: Project) {
        getNotificationManager(context).cancel(WORKING_NOTIFICATION_TAG, project.cloudId?.toInt() ?: 0)
    }

    /**
     * Creates the two channels on first use (Android 8 and later); the timer's channel is quiet.
     */
    private fun getNotificationManager(context: Context): NotificationManager {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_REMINDER) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_REMINDER, "项目提醒", NotificationManager.IMPORTANCE_DEFAULT))
            manager.createNotificationChannel(NotificationChannel(CHANNEL_WORKING, "正在计时", NotificationManager.IMPORTANCE_LOW))
        }
        return manager
    }

    private fun getSmallIcon(context: Context): Int {
        val icon = context.applicationInfo.icon
        return if (icon != 0) icon else android.R.drawable.ic_popup_reminder
    }

    private fun getMainIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, 0, intent, flags)
    }
}
