/*
 * Binds a list of Tweet objects to item_single_user_tweet rows in a RecyclerView for one user's
 * feed. onCreateViewHolder inflates a row and MyViewHolder looks up its views once, then
 * onBindViewHolder fills them from the tweet at the given position. Photo width depends on
 * photoExtraSpace, which init reads from dimension resources. Liking is handled in place: the
 * click listener updates the tweet object, redraws the like button through configureAgreeStatus,
 * and passes the new state to TweetService.
 */
package co.ralderex.goalsome2.View.Tweet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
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

import com.nex3z.flowlayout.FlowLayout

class TweetSingleUserAdapter(private var context: Context) : RecyclerView.Adapter<TweetSingleUserAdapter.MyViewHolder>() {

    /**
     * Stays null until a caller assigns it; getItemCount then reports 0, so onBindViewHolder is
     * never asked for a row.
     */
    var tweetList: ArrayList<Tweet>? = null

    /**
     * Horizontal margin plus photo layout padding in pixels, for one side of the row.
     */
    private var photoExtraSpace = 0

    init {
        var horMargin = context.resources.getDimensionPixelSize(R.dimen.tweet_hor_margin)
        var photoPadding = context.resources.getDimensionPixelSize(R.dimen.tweet_photo_layout_padding)
        // With a 16 px margin and 8 px padding this holds 24, and onBindViewHolder passes 48 to
        // cover both sides.
        photoExtraSpace = horMargin + photoPadding
    }

    // Holds the views of one tweet item
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val scoreLabel = view.findViewById(R.id.scoreLabel) as TextView
        val projectNameLabel = view.findViewById<TextViewWithClickEffect>(R.id.projectNameLabel)
        val continueCountLabel = view.findViewById(R.id.continueCountLabel) as TextView
        val spendTimeLabel = view.findViewById(R.id.spendTimeLabel) as TextView
        val contentLabel = view.findViewById(R.id.contentLabel) as TextView
        val isBaoView = view.findViewById<TextView>(R.id.isBaoView)
        val totalSecondsLayout = view.findViewById<LinearLayout>(R.id.totalSecondsLayout)
        val totalSecondsSplitView = view.findViewById<View>(R.id.totalSecondsSplitView)
        val likeBtn = view.findViewById(R.id.likeBtn) as TextView
        val progressLabel = view.findViewById<TextView>(R.id.progressLabel)
        val commentBtn = view.findViewById(R.id.commentBtn) as TextView
        val timeLabel = view.findViewById(R.id.timeLabel) as TextView
        val dateLabel = view.findViewById<TextView>(R.id.dateLabel)
        val photoLayout = view.findViewById(R.id.photoLayout) as FlowLayout

        val infoLayout = view.findViewById<LinearLayoutWithClickEffect>(R.id.infoLayout)
        val actionLayout = view.findViewById<LinearLayout>(R.id.actionLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        var layoutId = R.layout.item_single_user_tweet
        val itemView = LayoutInflater.from(context)
                .inflate(layoutId, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tweetList?.count() ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The !! holds because positions only exist when getItemCount saw a non-null list.
        val tweet = this.tweetList!![position]

        holder.scoreLabel.text = "+" + tweet.score
        holder.projectNameLabel.text = tweet.projectName

        // Time
        val spentTime = tweet.totalSeconds!!
        holder.spendTimeLabel.text = TweetUtils.formatSpentTime(spentTime.toDouble(), true)

        // The photo layout
        val photos = tweet.photoUrls
        if (photos.count() > 0) {
            // Twice the extra space, for the left and right margin and padding, goes to
            // TweetUtils.configurePhotos along with the photo layout.
            TweetUtils.configurePhotos(context, photos, photoExtraSpace * 2, holder.photoLayout)
            holder.photoLayout.visibility = View.VISIBLE
        } else {
            holder.photoLayout.visibility = View.GONE
        }

        // For progress 3 and duration 10 this builds "3 /10".
        val textToHighlight = "${tweet.progress} /${tweet.duration}"
        // The range starts after the progress digits, so for "3 /10" it runs from index 1 to 5 and
        // passes 10 for " /10" only.
        holder.progressLabel.text = StringUtils.getSizeSpannable(textToHighlight, tweet.progress.toString().length, textToHighlight.length, 10)

        holder.continueCountLabel.text = "" + tweet.continueCheckTimes

        holder.spendTimeLabel.text = TweetUtils.formatTweetCellSpentTime(tweet.totalSeconds!!.toDouble())
        // A tweet with zero seconds hides both the time block and its separator, so no empty time
        // shows.
        holder.totalSecondsLayout.visibility =
                if (tweet.totalSeconds == 0) View.GONE else View.VISIBLE
        holder.totalSecondsSplitView.visibility =
                if (tweet.totalSeconds == 0) View.GONE else View.VISIBLE

        if (tweet.isBao) {
            holder.isBaoView.visibility = View.VISIBLE
        } else {
            holder.isBaoView.visibility = View.GONE
        }

        holder.contentLabel.text = tweet.content

        // Comment count
        if (tweet.commentCount > 0) {
            holder.commentBtn.text = "" + tweet.commentCount
        } else {
            // With no comments the button shows only its icon and no "0".
            holder.commentBtn.text = ""
        }

        // Agree Count
        configureAgreeStatus(tweet, holder)


        // Time
        holder.timeLabel.text = DateUtils.getInstance().getTimePart(context, tweet.createdAt.toLong())
        holder.dateLabel.text = DateUtils.getInstance().getDatePart(context, tweet.createdAt.toLong())


        // Info Click
        holder.infoLayout.setOnClickListener(View.OnClickListener {
            // Listeners are set again on each bind, so a recycled holder acts on the tweet it now
            // shows, not an earlier one.
            PageHelper.openTweetDetail(context, tweet)
        })

        // Project view
        holder.projectNameLabel.setOnClickListener {
            ProjectService.openProjectByCloudId(context, tweet.projectId)
        }

        // Agree Click
        holder.likeBtn.setOnClickListener(View.OnClickListener {
            // The flip and count change happen locally first: isAgreed false with 4 agrees becomes
            // true with 5.
            tweet.isAgreed = !tweet.isAgreed
            if (tweet.isAgreed) {
                tweet.agreeCount++
            } else {
                tweet.agreeCount--
            }
            // The button is redrawn before the service call, so the new state shows without
            // waiting on TweetService.
            configureAgreeStatus(tweet, holder)
            TweetService.toggleAgreement(tweet, tweet.isAgreed)
        })

        // Comment Click
        holder.commentBtn.setOnClickListener {
            PageHelper.openTweetDetail(context, tweet)
        }
    }

    /**
     * Sets the like icon, text colour and count from isAgreed and agreeCount. It runs on bind and
     * after each like click, so both paths draw the button the same way.
     */
    private fun configureAgreeStatus(tweet:Tweet, holder: MyViewHolder) {

        if (tweet.isAgreed) {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.tweet_like_btn_selected),
                    null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context, R.color.v2_yellow))
        } else {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.tweet_like_btn), null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context, R.color.v2_time_grey))
        }

        // A count of zero or below leaves the text blank, so only the icon shows.
        if (tweet.agreeCount > 0) {
            holder.likeBtn.text = "" + tweet.agreeCount
        } else {
            holder.likeBtn.text = ""
        }
    }
}
