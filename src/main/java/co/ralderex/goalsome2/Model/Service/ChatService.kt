/*
 * Handles chat messages and conversations: it reads messages and conversations from the local
 * DAOs, downloads them from the server, and stores the results locally before returning them. Each
 * network method queues a Retrofit call and reports back only through its completion lambda, which
 * receives null on any failure. When saveMessage stores a message, it updates the conversation's
 * last message and posts a ChatMessageEvent on EventBus. It then loads the conversation from the
 * local store, or from the server if it is missing, and passes it to NotificationService.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.logUtils.Logs
import co.ralderex.goalsome2.Model.Common.uiUtils.ImageUtils
import co.ralderex.goalsome2.Model.Entity.DAO.ChatMessageDAO
import co.ralderex.goalsome2.Model.Entity.DAO.ConversationDAO
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ChatMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.ChatMessage
import co.ralderex.goalsome2.Model.Entity.Persistent.Conversation
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ChatService {

    val PAGE_SIZE = 15

    // 获取本地消息列表
    fun fetchLocalMessageList(lastMessageTime: Double?, targetUserCloudId: Long): List<ChatMessage>?
            = ChatMessageDAO.findAll(lastMessageTime, targetUserCloudId)

    /**
     * 下载消息列表
     */
    fun downloadMessageList(context: Context, lastMessageTime: Double, targetUserCloudId: Long,
                                    completion: (List<ChatMessage>?) -> Unit) {
        // The call is asynchronous, so completion runs later from a callback, never before this
        // method returns.
        ApiClient.chatApiServices.messageList(targetUserCloudId, lastMessageTime).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                // On a network failure the error is shown to the user, and completion still gets
                // null, so the caller is always answered.
                UIHelper.showError(context, t.toString())
                completion(null)
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                // body() is null for non-success HTTP responses, which then fall through to
                // completion(null).
                val serverData = response?.body()
                if (serverData != null && serverData.isOk) {
                    // The safe cast gives null if fastjson returns a list that is not an
                    // ArrayList, and that null is passed on to both saveAll and completion.
                    val messageList = JSON.parseArray(serverData.data, ChatMessage::class.java) as? ArrayList<ChatMessage>
                    // The messages are saved before completion runs, so the local store already
                    // holds them when the caller reacts.
                    ChatMessageDAO.saveAll(messageList, targetUserCloudId)
                    completion(messageList)
                }
                else completion(null)
            }
        })
    }

    // 获取新的消息
    fun getNewMessage(content: String?, photoUrl: String?, receiverCloudId: Long): ChatMessage {
        val message = ChatMessage()
        // A null content or photoUrl leaves that ChatMessage field at its default.
        content?.let { message.content = it }
        photoUrl?.let { message.photoUrl = it }
        message.receiverId = receiverCloudId
        message.createdAt = DateUtils.getInstance().nowTimestamp
        // The !! throws if no user is signed in, so a message can only be built while a current
        // user exists.
        message.sender = UserUtils.getCurrent()!!
        return message
    }

    // 获取消息描述
    fun getMessageDesc(message: ChatMessage): String = if (message.photoUrl != null) "[图片]" else message.content ?: ""

    // 提示新的会话消息
    private fun notifyNewChatMessage(messageReceived: ChatMessage? = null,  messageSent: ChatMessage? = null) {
        // saveMessage always fills exactly one of the two fields, so subscribers can tell incoming
        // messages from outgoing ones.
        val event = ChatMessageEvent()
        event.messageReceived = messageReceived
        event.messageSent = messageSent
        EventBus.getDefault().post(event)
    }

    /**
     * All side effects depend on ChatMessageDAO.save returning true. If the save fails, nothing is
     * updated, posted or notified.
     */
    fun saveMessage(message: ChatMessage, receiverCloudId: Long? = null, isReceived: Boolean = false) {
        if (ChatMessageDAO.save(message, receiverCloudId)) {
            ConversationDAO.updateLastMessage(message)
            if (isReceived) notifyNewChatMessage(message, null) else notifyNewChatMessage(null, message)
            // The !! requires conversationId to be set once the message is saved. This step runs
            // after updateLastMessage, so a locally found conversation is read after that update.
            refreshConversationById(message.conversationId!!, isReceived)
        }
    }

    // 消息图片上传
    fun upload(filePath: String, uploadCompletion: (String?) -> Unit) {
        val photo = ImageUtils.imagePathToRequestBody(filePath.replace("file://", ""))
        // If no request body could be built, the callback fires at once with null and no request
        // is sent.
        if (photo == null) uploadCompletion(null)
        else {
            ApiClient.chatApiServices.upload(photo).enqueue(object : Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                    uploadCompletion(null)
                }

                override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                    val serverData = response?.body()
                    // The server's data string is handed over as is; an empty or unsuccessful
                    // reply gives null.
                    if (serverData != null && serverData.isOk && serverData.data != null) uploadCompletion(serverData.data)
                    else uploadCompletion(null)
                }
            })
        }
    }

    // 获取会话列表
    fun fetchLocalConversationList() = ConversationDAO.fetchLocalConversationList()

    // 下载我的会话列表
    fun downloadMyConversationList(context: Context, completion: (List<Conversation>?) -> Unit) {
        ApiClient.chatApiServices.conversationList().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, t.toString())
                completion(null)
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val serverData = response?.body()
                if (serverData != null && serverData.isOk) {
                    // Unlike the message download, the parsed list is passed straight to saveAll
                    // and completion without a cast.
                    val conversations = JSON.parseArray(serverData.data, Conversation::class.java)
                    ConversationDAO.saveAll(conversations)
                    completion(conversations)
                } else completion(null)
            }
        })
    }

    // 刷新会话
    private fun refreshConversationById(conversationCloudId: Long, isReceived: Boolean) {
        val conversation = ConversationDAO.find(conversationCloudId)
        if (conversation == null) {
            // The conversation is not stored locally yet, so it is fetched by id. Notification
            // happens only after the download succeeds.
            ApiClient.chatApiServices.getConversation(conversationCloudId).enqueue(object : Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    // A failure is only logged: no notification is shown and there is no retry.
                    Logs.e("加载会话失败")
                }

                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                    val serverData = response?.body()
                    if (serverData != null && serverData.isOk) {
                        val downloadedConversation = JSON.parseObject(serverData.data, Conversation::class.java)
                        // Only a newly downloaded conversation gets its unread count raised here,
                        // and only for a received message.
                        if (isReceived) downloadedConversation.unReadCount++
                        ConversationDAO.save(downloadedConversation)
                        NotificationService.notifyConversation(downloadedConversation)
                    }
                }
            })
        } else NotificationService.notifyConversation(conversation)
    }
}
