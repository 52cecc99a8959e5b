/*
 * Feeds a team's message timeline into a RecyclerView, with one of three row layouts chosen by
 * message category. initData starts the list. A team with cloudId 0 whose guide is unfinished gets
 * demo messages; any other team goes to loadData, which pages by sending the service the createdAt
 * of the last message held. Binding parses metaData JSON for project-status and tweet rows. A row
 * shows its time only when its gap to the next message reaches five minutes. messageList is
 * public, so callers share the same list the adapter reads.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Persistent.TeamMessage
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Service.TeamMessageService
import co.ralderex.goalsome2.R

import com.alibaba.fastjson.JSON

/**
 * getItemViewType returns these values and onCreateViewHolder matches them; any value other than
 * TextPhoto or Tweet gets the system layout.
 */
private enum class VIEW_TYPE(val value: Int) {
    System(1),
    Tweet(2),
    TextPhoto(3)
}

class TeamMessageAdapter(private var context: Context, private var team: Team) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The current user is read once, at construction; the !! throws if there is none.
     */
    private val current = UserUtils.getCurrent()!!
    var messageList : ArrayList<TeamMessage>? = ArrayList()
    /**
     * 300 seconds. createdAt is in seconds, as the multiplication by 1000 into milliseconds during
     * binding shows.
     */
    private val MESSAGE_TIME_VISIBLE_DURATION = 60.0 * 5.0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when {
            viewType == VIEW_TYPE.TextPhoto.value -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.item_team_text_photo_message, parent, false)
                return TeamTextPhotoViewHolder(itemView)
            }
            viewType == VIEW_TYPE.Tweet.value -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.item_team_tweet_message, parent, false)
                return TeamTweetViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.item_team_system_message, parent, false)
                return TeamSystemViewHolder(itemView)
            }
        }
    }

    /**
     * In the demo branch, complete(true) signals that more messages may follow.
     */
    fun initData(complete: (hasMore: Boolean) -> Unit) {
        if (team.cloudId == 0L && !UserSettingUtils.isTeamGuideFinished()) {
            messageList = TeamMessageService.getDemoMessage()
            notifyDataSetChanged()
            complete(true)

        } else {
            loadData(complete)
        }
    }

    /**
     * When the list is empty, lastMessageTime stays null: the fetched page replaces the list, and
     * later pages are appended. An empty or null page leaves the list untouched and ends paging.
     */
    fun loadData(complete: (hasMore: Boolean) -> Unit) {
        var lastMessageTime: Double? = null
        if (messageList != null && messageList!!.size > 0) {
            lastMessageTime = messageList!!.last().createdAt
        }
        val list = TeamMessageService.fetchMessage(lastMessageTime, team.cloudId)
        if (list != null && list.size > 0) {
            if (lastMessageTime == null) {
                messageList = ArrayList(list)
            } else {
                list.forEach { messageList?.add(it) }
            }
            // Every page, the first included, calls complete(true) and, for a short page,
            // complete(false) right after, so callers may see both.
            complete(true)
            notifyDataSetChanged()
            // A page of fewer than 30 messages is taken as the last one.
            if (list.size < 30) {
                complete(false) //结束
            }
        }else {
            complete(false) //结束
        }

    }


    override fun getItemCount(): Int {
        return messageList?.count() ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        val message = messageList!![position]
        return when {
            message.category == "Photo" || message.category == "Text" -> VIEW_TYPE.TextPhoto.value
            message.category == "Tweet" -> VIEW_TYPE.Tweet.value
            else -> VIEW_TYPE.System.value
        }
    }

    /**
     * Compares a message with the one at position+1, so the last row always shows its time. For
     * example, createdAt 1000 with the next at 800 gives 200, under 300, so the time is hidden;
     * with the next at 600 the gap is 400 and the time is shown.
     */
    private fun isMessageTimeVisible(position: Int, message:TeamMessage ): Boolean{
        val nextPosition = position + 1
        if (nextPosition >= 0 && messageList!!.count() > nextPosition) {
            val nextMessage = messageList!![nextPosition]
            if(message.createdAt!! - nextMessage.createdAt!! < MESSAGE_TIME_VISIBLE_DURATION){
                return false
            }
        }
        return true
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messageList!![position]
        val timeVisible = isMessageTimeVisible(position, message)

        // These casts hold because getItemViewType maps the same categories to these holder types;
        // ProjectStatus, Summary and System fall to the system layout.
        if (message.category == "ProjectStatus") {
            val cell = holder as TeamSystemViewHolder
            val project = JSON.parseObject(message.metaData, Project::class.java)
            // The subCategory ProjectStart gives the start phrase, and any other value gives the
            // pause phrase. The project name follows the phrase with no space.
            val actionName = if (message.subCategory == "ProjectStart") "开始了" else "暂停了"
            cell.configure(context, message.sender.username + " " + actionName + project.name, TeamSystemViewHolder.SYSTEM_STYLE.red)

            // Seconds are converted to milliseconds: 12.5 becomes 12500.
            val formatedDate = DateUtils.getInstance().formatTime(context, (message.createdAt!! * 1000).toLong())
            cell.setTime( formatedDate, timeVisible)

        } else if (message.category == "Summary" || message.category == "System") {
            val cell = holder as TeamSystemViewHolder
            cell.configure(this.context, message.content, TeamSystemViewHolder.SYSTEM_STYLE.grey)
            val formatedDate = DateUtils.getInstance().formatTime(context, (message.createdAt!! * 1000).toLong())
            cell.setTime(formatedDate, timeVisible)

        } else if (message.category == "Photo" || message.category == "Text") {
            val cell = holder as TeamTextPhotoViewHolder
            val isMine = this.current.cloudId == message.sender.cloudId
            cell.configure(context, message, isMine)

            val formatedDate = DateUtils.getInstance().formatTime(context, (message.createdAt!! * 1000).toLong())
            cell.setTime(formatedDate, timeVisible)

        } else if (message.category == "Tweet") {
            val tweetCell = holder as TeamTweetViewHolder
            tweetCell.configure(context, JSON.parseObject(message.metaData, Tweet::class.java))

            val formatedDate = DateUtils.getInstance().formatTime(context, (message.createdAt!! * 1000).toLong())
            tweetCell.setTime(this.context, formatedDate, timeVisible)

        } else {
            val cell = holder as TeamSystemViewHolder
            cell.configure(this.context, "当前版本无法显示该消息，请升级APP", TeamSystemViewHolder.SYSTEM_STYLE.grey)
            val formatedDate = DateUtils.getInstance().formatTime(context, (message.createdAt!! * 1000).toLong())
            cell.setTime( formatedDate, timeVisible)
        }
    }


}
