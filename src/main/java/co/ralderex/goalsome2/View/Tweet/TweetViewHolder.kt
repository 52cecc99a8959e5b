/*
 * Binds one tweet to a RecyclerView row: the holder looks up every child view once when it is
 * created, and configure fills them in from a Tweet and its user. Text and images come from the
 * tweet's fields, and sections for spent time, photos and the isBao marker are shown or hidden
 * from its data. Click listeners open the user page, the project or the tweet detail through
 * PageHelper and ProjectService. The like button changes the tweet object in place, redraws the
 * like state and then calls TweetService.
 */
package co.ralderex.goalsome2.View.Tweet

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.appUtils.TweetUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.Model.Service.TweetService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect

import com.facebook.drawee.view.SimpleDraweeView
import com.nex3z.flowlayout.FlowLayout

open class TweetViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val faceView: SimpleDraweeView = view.findViewById(R.id.faceView)
    val usernameLabel: TextView = view.findViewById(R.id.usernameLabel)
    val scoreLabel: TextView = view.findViewById(R.id.scoreLabel)
    val projectNameLabel: TextViewWithClickEffect = view.findViewById(R.id.projectNameLabel)
    val isBaoView: TextView = view.findViewById(R.id.isBaoView)
    val progressLabel: TextView = view.findViewById(R.id.progressLabel)
    val continueCountLabel: TextView = view.findViewById(R.id.continueCountLabel)
    val spendTimeLabel: TextView = view.findViewById(R.id.spendTimeLabel)
    val totalSecondsLayout: LinearLayout = view.findViewById(R.id.totalSecondsLayout)
    val totalSecondsSplitView: View = view.findViewById(R.id.totalSecondsSplitView)
    val contentLabel: TextView = view.findViewById(R.id.contentLabel)
    val likeBtn: TextView = view.findViewById(R.id.likeBtn)
    val commentBtn: TextView = view.findViewById(R.id.commentBtn)
    val timeLabel: TextView = view.findViewById(R.id.timeLabel)
    val photoLayout: FlowLayout = view.findViewById(R.id.photoLayout)
    val levelView: TextView = view.findViewById(R.id.levelView)
    val infoLayout: LinearLayoutWithClickEffect = view.findViewById(R.id.infoLayout)
    val actionLayout: LinearLayout = view.findViewById(R.id.actionLayout)

    /**
     * Meant to be called on every bind. setOnClickListener replaces the previous listener, so a
     * recycled row never keeps a listener tied to an older tweet.
     */
    open fun configure(context: Context, tweet: Tweet) {

        // The sum of the horizontal margin and the photo layout padding. It is passed doubled to
        // configurePhotos below.
        val photoExtraSpace = context.resources.getDimensionPixelSize(R.dimen.tweet_hor_margin) + context.resources.getDimensionPixelSize(R.dimen.tweet_photo_layout_padding)

        val user = tweet.user
        this.faceView.setImageURI(user.faceUrl)
        this.faceView.setOnClickListener { PageHelper.openUserInfo(context, user) }
        this.usernameLabel.text = user.username
        this.scoreLabel.text = "+" + tweet.score
        this.projectNameLabel.text = tweet.projectName

        // For progress 3 and duration 30 this builds "3 /30". The span then runs from index 1 to
        // 5, so the size 10 applies only to " /30".
        val progressString = tweet.progress.toString() + " /" + tweet.duration
        this.progressLabel.text = StringUtils.getSizeSpannable(progressString, tweet.progress.toString().length, progressString.length, 10);

        this.continueCountLabel.text = tweet.continueCheckTimes.toString()
        this.spendTimeLabel.text = TweetUtils.formatTweetCellSpentTime(tweet.totalSeconds.toDouble())

        // Only an exact zero hides the spent-time block and its divider. Any other value leaves
        // both visible.
        if (tweet.totalSeconds != null && tweet.totalSeconds == 0) {
            this.totalSecondsLayout.visibility = View.GONE
            this.totalSecondsSplitView.visibility = View.GONE
        } else {
            this.totalSecondsLayout.visibility = View.VISIBLE
            this.totalSecondsSplitView.visibility = View.VISIBLE
        }
        // A null or empty photo list collapses the photo layout, so no photos from a recycled row
        // stay on screen.
        if (tweet.photoUrls != null && tweet.photoUrls.size > 0) {
            TweetUtils.configurePhotos(context, tweet.photoUrls, (photoExtraSpace * 2), this.photoLayout)

            this.photoLayout.visibility = View.VISIBLE
        } else {
            this.photoLayout.visibility = View.GONE
        }

        this.contentLabel.text = tweet.content

        // A count of zero shows an empty label instead of "0".
        if (tweet.commentCount > 0) {
            this.commentBtn.text = "" + tweet.commentCount.toString();
        } else {
            this.commentBtn.text = "";
        }
        TweetUtils.configureAgreeStatus(context, tweet, this)

        if (tweet.isBao) {
            this.isBaoView.visibility = View.VISIBLE
        } else {
            this.isBaoView.visibility = View.GONE
        }
        this.levelView.text = user.level
        // createdAt is multiplied by 1000 before formatting, so 1.5 becomes 1500 milliseconds.
        this.timeLabel.text = DateUtils.getInstance().formatTime(context, (tweet.createdAt * 1000.0).toLong());

        this.commentBtn.setOnClickListener { PageHelper.openTweetDetail(context, tweet) }
        this.projectNameLabel.setOnClickListener { ProjectService.openProjectByCloudId(context, tweet.projectId) }
        this.infoLayout.setOnClickListener { PageHelper.openTweetDetail(context, tweet) }

        // The tweet object is updated before the service call, so the count and state change on
        // screen at once. The holder is redrawn from that changed object before
        // TweetService.toggleAgreement is called with the new state.
        this.likeBtn.setOnClickListener {
            tweet.isAgreed = !tweet.isAgreed
            if (tweet.isAgreed) {
                tweet.agreeCount = tweet.agreeCount + 1
            } else {
                tweet.agreeCount = tweet.agreeCount - 1
            }
            TweetUtils.configureAgreeStatus(context, tweet, this@TweetViewHolder)
            TweetService.toggleAgreement(tweet, tweet.isAgreed)
        }
    }
}
