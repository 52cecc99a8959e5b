/*
 * Binds a list of chat messages to rows, one row per message. Each row shows either the
 * conversation partner given at construction or the logged-in user, depending on who sent the
 * message. A message with a non-empty photo URL shows the photo in place of its text, and tapping
 * the photo opens a full-screen viewer. The row time comes from the message's createdAt, scaled by
 * 1000.
 */
package co.ralderex.goalsome2.View.Notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.ChatMessage
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.stfalcon.frescoimageviewer.ImageViewer

/**
 * Chat message list data adapter
 */
internal class ChatMessageAdapter(private var context: Context, private var receiver: User) : RecyclerView.Adapter<ChatMessageAdapter.MyViewHolder>() {
    /**
     * Assigned from outside with no notify call, so the caller must notify after changing it. Null
     * counts as zero rows here, but onBindViewHolder asserts it is non-null.
     */
    var messageList: ArrayList<ChatMessage>? = null
    /**
     * Read once, when the adapter is created. Rows not sent by the receiver assert it is non-null.
     */
    val current: User? = UserUtils.getCurrent()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view  = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return messageList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val message = messageList!![position]
        // Any message whose sender cloudId differs from the receiver's is treated as the current
        // user's own. For example, with receiver id 7, sender 7 shows the receiver and sender 3
        // shows the current user.
        val isFromReceiver = message.sender.cloudId == receiver.cloudId
        val user = if (!isFromReceiver) current!! else receiver

        // set views
        holder.faceView.setImageURI(user.faceUrl)
        holder.usernameLabel.text = user.username
        holder.contentLabel.text = message.content

        // show uploaded photo
        val photoUrl = message.photoUrl
        // Both branches set both visibilities because holders are recycled. Otherwise a holder
        // that last showed a photo would keep its text hidden for a text-only message.
        if (photoUrl != null) {
            if (photoUrl.isNotEmpty()) {
                holder.contentLabel.visibility = View.GONE
                holder.photoView.visibility = View.VISIBLE
                holder.photoView.setImageURI(photoUrl)

                // create photo list for click to show
                val photos = ArrayList<String>()
                photos.add(photoUrl)
                // The listener is set on each bind, so a recycled holder opens the photo of the
                // message now bound.
                holder.photoView.setOnClickListener {
                    ImageViewer.Builder(context, photos).setStartPosition(0).show()
                }
            } else {
                holder.photoView.visibility = View.GONE
                holder.contentLabel.visibility = View.VISIBLE
            }
        } else {
            holder.photoView.visibility = View.GONE
            holder.contentLabel.visibility = View.VISIBLE
        }

        // add event listeners
        holder.faceView.setOnClickListener { PageHelper.openUserInfo(context, user) }

        // calculate and show uploaded time
        holder.timeLabel.text = DateUtils.getInstance().formatTime(context, (message.createdAt * 1000).toLong())
    }

    /**
     * Looks each child view up once per holder, so binding reuses the references.
     */
    inner class MyViewHolder(view: View) : HolderWithClickEffect(view) {
        val faceView: SimpleDraweeView = view.findViewById(R.id.faceView)
        val usernameLabel: TextView = view.findViewById(R.id.usernameLabel)
        val contentLabel: TextView = view.findViewById(R.id.contentLabel)
        val photoView: SimpleDraweeView = view.findViewById(R.id.photoView)
        val timeLabel: TextView = view.findViewById(R.id.timeLabel)
    }
}
