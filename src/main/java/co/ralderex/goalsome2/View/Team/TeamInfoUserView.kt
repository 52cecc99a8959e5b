/*
 * Shows one user as a tappable row inflated from its own layout at construction. `configure` then
 * shows the face image and username, and opens that user's info page on tap.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper

import kotlinx.android.synthetic.main.view_team_info_user.view.*

class TeamInfoUserView : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    init {
        // Inflating with this view as the parent attaches the layout's children directly to it,
        // which is what lets `faceView`, `usernameLabel` and `container` resolve in `configure`.
        LayoutInflater.from(context).inflate(R.layout.view_team_info_user, this)
    }

    fun configure(user: User) {
        faceView.setImageURI(user.faceUrl)
        usernameLabel.text = user.username
        container.setOnClickListener { PageHelper.openUserInfo(context, user) }
    }
}
