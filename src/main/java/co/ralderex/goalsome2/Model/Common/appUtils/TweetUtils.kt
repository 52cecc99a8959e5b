/*
 * Builds and validates tweets and comments and formats their data for the tweet list UI. The
 * create methods return null after showing an error when input fails a check. The formatters split
 * a seconds total into hours, minutes and seconds and return plain or styled text for a tweet's
 * time spent and check streak. configurePhotos and configureAgreeStatus put a tweet's photo grid
 * and like button into existing views.
 */
package co.ralderex.goalsome2.Model.Common.appUtils

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Size
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ImageUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Comment
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.UIHelper
import co.ralderex.goalsome2.View.Tweet.TweetViewHolder

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.nex3z.flowlayout.FlowLayout
import com.stfalcon.frescoimageviewer.ImageViewer

object TweetUtils {

    const val TWEET_MAX_CONTENT_LENGTH = 2000
    const val MIN_SHOW_CONTINUE_TIMES = 1

    /**
     * Process-wide mutable flags held on this object; any caller can set or read them, and nothing
     * here resets them.
     */
    var needToRefresh: Boolean = false
    var shouldChangeRefreshTag: Boolean = false

    fun createTweet(context: Context, content: String, projectId: Long): Tweet? {

        // Blank or whitespace-only content is rejected before the length check, so "   " shows
        // this error rather than the length one.
        if (!BasicUtils.judgeNotNull(content.trim())) {
            UIHelper.showError(context, "请记录点什么")
            return null
        }

        // Length is counted in UTF-16 chars on the untrimmed text, so surrounding spaces count
        // toward the 2000 limit.
        if (content.isEmpty() || content.count() > TWEET_MAX_CONTENT_LENGTH) {
            UIHelper.showError(context, "动态内容在1到2000个字符之间,当前字符:${content.count()}个")
            return null
        }

        val tweet = Tweet()
        tweet.content = content
        tweet.projectId = projectId

        return tweet
    }

    /**
     * Returns null only for blank content; the sender comes from the stored current user and may
     * itself be null.
     */
    fun createComment(context: Context, content: String, tweet: Tweet, receiver: User?): Comment? {

        if (!BasicUtils.judgeNotNull(content.trim())) {
            UIHelper.showError(context, "不能发送空评论")
            return null
        }

        val comment = Comment()
        comment.sender = UserUtils.getCurrent()
        comment.receiver = receiver
        comment.tweetCloudId = tweet.cloudId
        comment.content = content
        comment.createdAt = DateUtils.getInstance().nowTimestamp
        // Increments the caller's tweet in place as soon as the comment is built, before anything
        // is sent.
        tweet.commentCount += 1
        return comment
    }

    /**
     * Same hour/minute/second split as formatSpentTime, with each unit letter shrunk to 10dp.
     * Example: 3725s gives 1h, 125s left, 2m, 5s, shown as "1h 2m" with "h" and the final "m"
     * small. Seconds are dropped once hours are non-zero, and fractions are truncated, so 45.9s
     * shows "45s".
     */
    fun formatTweetCellSpentTime(totalSeconds: Double): SpannableString {
        val hours = Math.floor(totalSeconds / 3600).toInt()
        val minusHour = totalSeconds - hours * 3600

        val minutes = Math.floor(minusHour / 60).toInt()
        val minusMinute = minusHour - minutes * 60
        val seconds = minusMinute.toInt()

        if (hours == 0 && minutes == 0) {
            val str = seconds.toString() + "s"
            val sp = SpannableString(str)
            // The span starts right after the digits, so only the trailing "s" is shrunk.
            sp.setSpan(AbsoluteSizeSpan(10, true), seconds.toString().count(), sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return sp
        } else if (hours == 0) {
            val str = "$minutes" + "m" + " " + "$seconds" + "s"
            val sp = SpannableString(str)
            // Shrinks the "m" directly after the minute digits; the next call shrinks the trailing
            // "s".
            sp.setSpan(AbsoluteSizeSpan(10, true), minutes.toString().count(), minutes.toString().count() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(AbsoluteSizeSpan(10, true), sp.length - 1, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return sp
        } else {
            val str = hours.toString() + "h" + " " + minutes.toString() + "m"
            val sp = SpannableString(str)
            sp.setSpan(AbsoluteSizeSpan(10, true), hours.toString().count(), hours.toString().count() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(AbsoluteSizeSpan(10, true), sp.length - 1, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return sp
        }
    }

    /**
     * Picks one of three shapes: seconds only under a minute, minutes and seconds under an hour,
     * otherwise hours and minutes. Example: 125s gives "2分 5秒", or "2m 5s" with requireEn.
     */
    fun formatSpentTime(totalSeconds: Double, requireEn: Boolean = false): String {
        val hours = Math.floor(totalSeconds / 3600).toInt()
        val minusHour = totalSeconds - hours * 3600

        val minutes = Math.floor(minusHour / 60).toInt()
        val minusMinute = minusHour - minutes * 60
        val seconds = minusMinute.toInt()

        val hourUnit: String
        val minuteUnit: String
        val secondUnit: String

        if (!requireEn) {
            hourUnit = "小时"
            minuteUnit = "分"
            secondUnit = "秒"
        } else {
            hourUnit = "h"
            minuteUnit = "m"
            secondUnit = "s"
        }

        if (hours == 0 && minutes == 0) {
            return seconds.toString() + secondUnit
        } else if (hours == 0) {
            return "$minutes" + minuteUnit + " " + "$seconds" + secondUnit
        } else {
            return hours.toString() + hourUnit + " " + minutes.toString() + minuteUnit
        }
    }

    fun getContinueCountString(context: Context, tweet: Tweet): SpannableString {
        // A streak of zero or less gives an empty span so callers can set it without checking.
        if (tweet.continueCheckTimes <= 0) {
            return SpannableString("")
        }

        val text = "连续 ${tweet.continueCheckTimes}次"
        val str = SpannableString(text)
        // The prefix before the number is two characters plus a space, so the count starts at
        // index 3. Example: 12 colors indices 3 to 5.
        str.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.light_black)), 3, tweet.continueCheckTimes.toString().count() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return str
    }

    fun getContinueSpentString(context: Context, tweet: Tweet, requireUser: Boolean = true): SpannableString {

        // Always uses the Chinese units, and the span offsets below depend on that.
        val timeStr = formatSpentTime(tweet.totalSeconds.toDouble(), false)
        val text = "- 用时 $timeStr" + if (tweet.continueCheckTimes > 0) {
            " 已连续 ${tweet.continueCheckTimes}次"
        } else {
            ""
        } + if (requireUser) {
            " -"
        } else ""

        val str = SpannableString(text)
        // The fixed prefix "- 用时 " is five characters, so the time text starts at index 5.
        str.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.light_black)), 5, 5 + timeStr.count(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (tweet.continueCheckTimes > 0) {
            // The streak prefix after the time is also five characters. Example: timeStr "2分 5秒"
            // (5 chars) puts the count digits from index 15.
            str.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.score_green)), 5 + timeStr.count() + 5, 5 + timeStr.count() + 5 + tweet.continueCheckTimes.toString().count(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return str
    }

    fun configurePhotos(
            context: Context,
            photos: MutableList<String>,
            extraSpace: Int,
            photoLayout: FlowLayout) {

        // Clears earlier thumbnails first, so a reused layout shows no photos when the list is
        // empty.
        photoLayout.removeAllViewsInLayout()
        if (photos.size == 0) {
            return;
        }

        val spacing = BasicUiUtils.dip2px(context, 4f)
        // Three thumbnails per row with two gaps between them. Example: 1080px width, extraSpace
        // 60 and a 12px spacing give (1080 - 60 - 24) / 3 = 332px squares.
        val imageWidth = (BasicUiUtils.getDeviceWidth(context) - extraSpace - spacing * 2) / 3

        var imageSize = Size(imageWidth, imageWidth)
        if (photos.count() == 1) {
            // A single photo skips the grid size and uses the size ImageUtils.getScaledSize
            // returns for it with 400.
            imageSize = ImageUtils.getScaledSize(photos[0], 400)
        }

        // Only more than three photos wrap to a second row, so only then do thumbnails get a
        // bottom gap.
        val bottomMargin = if (photos.count() > 3) spacing else 0

        photos.forEachIndexed { index, photo ->

            val imageView = SimpleDraweeView(context)
            val imageParams = LinearLayout.LayoutParams(imageSize.width, imageSize.height)

            // Only the middle column gets side margins, which gives the two gaps the width
            // calculation reserved.
            when (index % 3) {
                0, 2 -> imageParams.setMargins(0, 0, 0, bottomMargin)
                1 -> imageParams.setMargins(spacing, 0, spacing, bottomMargin)
            }
            imageView.layoutParams = imageParams
            imageView.setImageURI(ImageUtils.getThumbUrl(photo))
            imageView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
            imageView.hierarchy.setPlaceholderImage(R.drawable.bgr_faceview)
            imageView.setOnClickListener({

                // Opens the full-size viewer over every photo's original URL, starting at the
                // tapped one.
                ImageViewer.Builder(context, ImageUtils.getOriginalUrlList(photos))
                        .setStartPosition(index)
                        .show()
            })
            photoLayout.addView(imageView)
        }
    }

    fun configureAgreeStatus(context: Context, tweet: Tweet, holder: TweetViewHolder) {

        // Icon and text color follow the tweet's agreed state so recycled holders are reset both
        // ways.
        if (tweet.isAgreed) {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.tweet_like_btn_selected), null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context, R.color.v2_yellow))
        } else {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.tweet_like_btn), null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context, R.color.v2_time_grey))
        }

        // A zero count shows no number rather than "0".
        if (tweet.agreeCount > 0) {
            holder.likeBtn.setText("${tweet.agreeCount}")
        } else {
            holder.likeBtn.setText("")
        }
    }
}
