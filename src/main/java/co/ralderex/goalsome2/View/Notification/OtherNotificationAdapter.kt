/*
 * Shows notifications as rows carrying the sender's avatar and name, a description, an unread
 * badge and a time. configureDataList either replaces the backing list and redraws every row, or
 * appends a page and announces only the new range. onBindViewHolder reads rows from that same
 * list. Tapping a row first marks an unread notification as read in memory and rebinds it, then
 * reports it to NotificationService, then opens the detail page.
 */
package co.ralderex.goalsome2.View.Notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect

internal class OtherNotificationAdapter(private var context: Context) : RecyclerView.Adapter<OtherNotificationAdapter.MyViewHolder>() {
    /**
     * Backing list shared by getItemCount, onBindViewHolder and configureDataList; it is null
     * until a refresh stores a list, and counts as zero rows then.
     */
    var notificationList:ArrayList<GSNotification>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notificationList?.size ?: 0
    }

    /**
     * The append path dereferences the current list with !!, so a refresh that stored a non-null
     * list must come before any append.
     */
    fun configureDataList(isRefresh: Boolean, dataList: List<GSNotification>?) {
        if (isRefresh) {
            // The as? cast keeps the list only when the caller passes an ArrayList; any other List
            // type, or null, leaves the adapter with zero rows.
            this.notificationList = dataList as? ArrayList<GSNotification>
            this.notifyDataSetChanged()
        } else {
            if (BasicUtils.judgeNotNull(dataList)) {
                // With 20 rows loaded and 10 appended, positionStart is 20 and rows 20 to 29 are
                // announced as inserted.
                val positionStart = this.notificationList!!.size
                this.notificationList!!.addAll(dataList!!)
                this.notifyItemRangeInserted(positionStart, dataList.size)
            }
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val notification = this.notificationList!![position]
        // With no sender, a built-in image and a fixed title are shown instead.
        val user = NotificationService.getNotificationSender(notification)
        if (user != null) {
            holder.faceView.setImageURI(user.faceUrl)
            holder.nameLabel.text = user.username
        } else {
            holder.faceView.setActualImageResource(R.drawable.bgr_notification)
            holder.nameLabel.text = "通知"
        }

        // The listener is reset on every bind so a recycled holder never keeps an earlier row's
        // user; taps do nothing for a notification without a sender.
        holder.faceView.setOnClickListener {
            if (user != null) {
                PageHelper.openUserInfo(context, user)
            }
        }

        holder.contentLabel.text = NotificationService.getNotificationDesc(notification, false)

        val hasRead = notification.isRead
        if (hasRead) {
            holder.badgeView.visibility = View.GONE
        } else {
            holder.badgeView.visibility = View.VISIBLE
        }

        // Setting isRead before notifyItemChanged makes the rebind hide the badge right away;
        // later taps skip marking but still open the detail page.
        holder.container.setOnClickListener {
            if (!notification.isRead) {
                notification.isRead = true
                notifyItemChanged(position)
                NotificationService.markOtherNotificationIsRead(notification.cloudId)
            }

            NotificationService.openNotificationDetail(context, notification)
        }

        // createdAt is multiplied by 1000 before formatting, so a value of 60 is passed as 60000.
        holder.timeLabel.text = DateUtils.getInstance().formatTime(context, (notification.createdAt * 1000).toLong())
    }

    /**
     * Looks up the six row views once, when the holder is created.
     */
    inner class MyViewHolder(view: View) : HolderWithClickEffect(view) {
        val faceView: SimpleImageViewWithClickEffect = view.findViewById(R.id.faceView)
        val badgeView: View = view.findViewById(R.id.badgeView)
        val nameLabel: TextView = view.findViewById(R.id.nameLabel)
        val contentLabel: TextView = view.findViewById(R.id.contentLabel)
        val timeLabel: TextView = view.findViewById(R.id.timeLabel)
        val container: LinearLayout = view.findViewById(R.id.container)
    }
}
