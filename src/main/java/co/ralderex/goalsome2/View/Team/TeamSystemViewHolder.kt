/*
 * Binds one system notice row in the team message list. configure picks one of two looks, red or
 * grey, and sets the text. setTime sets the timestamp and shows or hides it. Both branches of
 * configure set the same text colour, icon, alpha and background, so a recycled holder keeps
 * nothing from the row it showed before.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect

class TeamSystemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    //-------------------------------------------
    //  MARK - Variable
    //-------------------------------------------
    private val timeLabel = view.findViewById<TextView>(R.id.timeLabel)
    private val circleView = view.findViewById<ImageView>(R.id.circleView)
    private val messageLabel = view.findViewById<TextView>(R.id.messageLabel)
    private val contentLayout = view.findViewById<LinearLayoutWithClickEffect>(R.id.contentLayout)
    //-------------------------------------------
    //  MARK - Enum
    //-------------------------------------------
    enum class SYSTEM_STYLE {
        red,
        grey
    }
    //-------------------------------------------
    //  MARK - Function
    //-------------------------------------------
    fun configure(context: Context, content:String, style: SYSTEM_STYLE) {
        // The red style is fully opaque, while any other value takes the grey branch.
        if(style == SYSTEM_STYLE.red) {
            messageLabel.setTextColor(ContextCompat.getColor(context, R.color.red))
            circleView.setImageResource(R.drawable.ic_circle_bold_red)
            messageLabel.setAlpha(1.0F)
            circleView.setAlpha(1.0F)
            contentLayout.setBackgroundResource(R.drawable.bgr_team_msg_system_red)
        }
        else {
            messageLabel.setTextColor(ContextCompat.getColor(context, R.color.light_black))
            circleView.setImageResource(R.drawable.ic_circle_bold_grey)
            // The grey style dims the text to 30% and the circle to 60% opacity.
            messageLabel.setAlpha(0.3F)
            circleView.setAlpha(0.6F)
            contentLayout.setBackgroundResource(R.drawable.bgr_team_msg_system_grey)
        }
        messageLabel.text = content
        contentLayout.setOnClickListener {

        }
    }
    /**
     * GONE instead of INVISIBLE removes the label's space from the row, so rows without a
     * timestamp sit closer together.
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
