/*
 * Binds one chat row that shows either a message this user sent or one they received. The layout
 * holds both a sender half and a receiver half, and configure hides one of them. Within the
 * visible half, it shows either the text label or the photo. Tapping the avatar opens the sender's
 * user info, and tapping a photo opens a full-screen viewer with just that image. Every visibility
 * is set explicitly on both paths, because a recycled holder may last have shown the other kind of
 * message.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Entity.Persistent.TeamMessage
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect
import com.stfalcon.frescoimageviewer.ImageViewer

class TeamTextPhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    //-------------------------------------------
    //  MARK - Variable
    //-------------------------------------------
    val timeLabel = view.findViewById<TextView>(R.id.timeLabel)
    //Receiver Message
    val receiverLayout = view.findViewById<LinearLayout>(R.id.receiverLayout)
    val receiverFaceView = view.findViewById<SimpleImageViewWithClickEffect>(R.id.receiverFaceView)
    val receiverPhotoView = view.findViewById<SimpleImageViewWithClickEffect>(R.id.receiverPhotoView)
    val receiverMsgLabel = view.findViewById<TextView>(R.id.receiverMsgLabel)
    //Sender Message
    val senderLayout = view.findViewById<LinearLayout>(R.id.senderLayout)
    val senderFaceView = view.findViewById<SimpleImageViewWithClickEffect>(R.id.senderFaceView)
    val senderMsgLabel = view.findViewById<TextView>(R.id.senderMsgLabel)
    val senderPhotoView = view.findViewById<SimpleImageViewWithClickEffect>(R.id.senderPhotoView)
    //-------------------------------------------
    //  MARK - Public
    //-------------------------------------------
    fun configure(context: Context, message: TeamMessage, isSent: Boolean) {
        // When isSent is true, the sender half is shown and the receiver half is hidden.
        if(isSent) {
            receiverLayout.visibility = View.GONE
            senderLayout.visibility = View.VISIBLE
            //Face
            senderFaceView.setImageURI(message.sender.faceUrl)
            // The listener is replaced on each bind, so it always refers to the message now bound,
            // not one from an earlier use of this holder.
            senderFaceView.setOnClickListener {
                PageHelper.openUserInfo(context,message.sender)
            }
            //Message
            senderMsgLabel.text = message.content
            //Photo
            if(message.photoUrl?.isNotEmpty() ?: false) {
                // This runs only for a non-null, non-empty photoUrl: a null url makes the safe
                // call yield null and the elvis yields false. The text is then hidden, though it
                // was set above.
                senderMsgLabel.visibility = View.GONE
                senderPhotoView.visibility = View.VISIBLE
                senderPhotoView.setImageURI(message.photoUrl)

                senderPhotoView.setOnClickListener {
                    // The viewer gets a list of one image and starts at index 0, so it cannot page
                    // to other photos in the chat.
                    val images = ArrayList<String>()
                    images.add(message.photoUrl)
                    ImageViewer.Builder<String>(context, images)
                            .setStartPosition(0)
                            .show()
                }
            }
            else {
                // A message with no photo shows its text, and the photo view is hidden so it does
                // not keep the previous row's image.
                senderPhotoView.visibility = View.GONE
                senderMsgLabel.visibility = View.VISIBLE
            }
        }
        else {
            // This is the mirror of the sent branch, using the receiver views.
            senderLayout.visibility = View.GONE
            receiverLayout.visibility = View.VISIBLE
            //Face
            receiverFaceView.setImageURI(message.sender.faceUrl)
            // As on the sent side, the avatar opens the profile of message.sender.
            receiverFaceView.setOnClickListener {
                PageHelper.openUserInfo(context,message.sender)
            }
            //Message
            receiverMsgLabel.text = message.content
            //Photo
            if(message.photoUrl?.isNotEmpty() ?: false) {
                // Same rule as the sent side: only a non-empty photoUrl replaces the text with the
                // photo.
                receiverMsgLabel.visibility = View.GONE
                receiverPhotoView.visibility = View.VISIBLE
                receiverPhotoView.setImageURI(message.photoUrl)

                // This also opens a single-image viewer at position 0.
                receiverPhotoView.setOnClickListener {
                    val images = ArrayList<String>()
                    images.add(message.photoUrl)
                    ImageViewer.Builder<String>(context, images)
                            .setStartPosition(0)
                            .show()
                }
            }
            else {
                // With no photo, the text label is shown again in case a previous bind hid it.
                receiverPhotoView.visibility = View.GONE
                receiverMsgLabel.visibility = View.VISIBLE
            }
        }
    }
    /**
     * This behaves the same as the timestamp binding in the system row holder: GONE removes the
     * label's space when no time is shown.
     */
    fun setTime(timeStr: String,isVisible: Boolean) {
        timeLabel.text = timeStr
        if(isVisible) {
            timeLabel.setVisibility(View.VISIBLE)
        }
        else {
            timeLabel.setVisibility(View.GONE)
        }
    }
}
