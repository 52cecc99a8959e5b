/*
 * Adapts the shared tweet row for a team message list. It reuses the parent binding, then hides
 * the action row and paints the container white. Separately, setTime lets the caller decide for
 * each row whether a time header is shown. setTime only touches the time label and the container
 * padding, so it does not depend on configure having run.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Tweet.TweetViewHolder

class TeamTweetViewHolder(view: View) : TweetViewHolder(view) {
    val tweetLayout: LinearLayout = view.findViewById(R.id.container)
    val sysTimeLabel: TextView = view.findViewById(R.id.sysTimeLabel)

    override fun configure(context: Context, tweet: Tweet) {
        // The parent binding runs first, so hiding actionLayout and setting the background here
        // come after whatever the parent sets.
        super.configure(context, tweet)
        actionLayout.visibility = View.GONE
        tweetLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
    }

    fun setTime(context: Context, timeStr: String, isVisible: Boolean) {
        sysTimeLabel.text = timeStr
        var horPadding = context.resources.getDimension(R.dimen.team_message_hor_padding).toInt()
        // When the label is visible it sits above the content and the top padding is 0. When
        // hidden, a 10 dp gap converted to pixels takes its place.
        if (isVisible) {
            tweetLayout.setPadding(horPadding, 0, horPadding, 0)
            sysTimeLabel.visibility = View.VISIBLE
        } else {
            //设置与上面元素的距离
            tweetLayout.setPadding(horPadding, BasicUiUtils.dip2px(context, 10.0f), horPadding, 0)
            sysTimeLabel.visibility = View.GONE
        }
    }
}
