/*
 * Row view for one team member. It inflates its layout into itself once, at construction, and
 * configure then fills in the user's face image and name and picks a background for the face from
 * progress counts.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R

import com.facebook.drawee.view.SimpleDraweeView

class TeamMemberItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_team_member, this)
    }

    fun configure(user: User, doneCount: Int, totalCount: Int) {
        val faceView = this.findViewById<SimpleDraweeView>(R.id.faceView)
        faceView.setImageURI(user.faceUrl)

        val userNameLabel = this.findViewById<TextView>(R.id.userNameLabel)
        userNameLabel.text = user.username

        // The drawable name is built from both counts: totalCount 3 and doneCount 1 give
        // bgr_team_user3_1. getIdentifier returns 0 when no such drawable exists, and resource 0
        // removes the background.
        val faceBackgroundId = context.resources.getIdentifier("bgr_team_user" + totalCount + "_" + doneCount, "drawable", context.packageName)
        val faceLayout = this.findViewById<RelativeLayout>(R.id.faceLayout)
        faceLayout.setBackgroundResource(faceBackgroundId)
    }
}
