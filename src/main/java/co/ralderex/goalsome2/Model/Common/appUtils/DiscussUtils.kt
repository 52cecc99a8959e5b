/*
 * Turns typed text into new Discuss and Comment objects and prepares discussion content for
 * display. createDiscuss and createComment check the text, show an error through UIHelper and
 * return null when it fails, so a caller must test for null before sending anything.
 * configurePhotos hands photos on to TweetUtils, and configureAgreements fills a row of faces.
 * shouldShowExpand and getExpandableContent share the same length and line limits, and the first
 * decides whether the second is needed: getExpandableContent appends "...全文" even to short
 * content.
 */
package co.ralderex.goalsome2.Model.Common.appUtils

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Comment
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Entity.Temporary.Partition
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper
import co.ralderex.goalsome2.View.Discuss.DiscussDetailAdapter

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.nex3z.flowlayout.FlowLayout

object DiscussUtils {

    /**
     * Counted with String.count; createDiscuss rejects anything longer, and its error text states
     * the same bound.
     */
    const val DISCUSS_MAX_CONTENT_LENGTH = 2000

    /**
     * Content longer than this, or with more lines, is shortened in the list until tapped.
     */
    private const val EXPAND_MAX_LENGTH = 100
    /**
     * A sixth line makes content expandable, and that includes the empty line that lines() yields
     * after a trailing newline.
     */
    private const val EXPAND_MAX_LINES = 5

    /**
     * Checks the text like TweetUtils.createTweet; returns null after showing the error.
     */
    fun createDiscuss(context: Context, content: String, partition: Partition?): Discuss? {
        // Text made only of spaces or line breaks is rejected with the same prompt as no text.
        if (!BasicUtils.judgeNotNull(content.trim())) {
            UIHelper.showError(context, "请写点什么")
            return null
        }

        // The length includes surrounding whitespace, since the untrimmed content is counted and
        // stored. For example, 2001 characters fail and the message reports 2001.
        if (content.count() > DISCUSS_MAX_CONTENT_LENGTH) {
            UIHelper.showError(context, "帖子内容在1到2000个字符之间,当前字符:${content.count()}个")
            return null
        }

        val discuss = Discuss()
        discuss.content = content
        discuss.user = UserUtils.getCurrent()
        // The server files it under the partition of this name, or the default one when null.
        discuss.partitionName = partition?.name
        discuss.createdAt = DateUtils.getInstance().nowTimestamp
        return discuss
    }

    /**
     * Like TweetUtils.createComment, for a discuss.
     */
    fun createComment(context: Context, content: String, discuss: Discuss, receiver: User?): Comment? {

        // Comments get the blank check only; no length limit is applied here.
        if (!BasicUtils.judgeNotNull(content.trim())) {
            UIHelper.showError(context, "不能发送空评论")
            return null
        }

        val comment = Comment()
        comment.sender = UserUtils.getCurrent()
        comment.receiver = receiver
        // The comment refers to its discuss only by cloud id, so a discuss without a cloudId
        // yields a comment without one.
        comment.discussCloudId = discuss.cloudId
        comment.content = content
        comment.createdAt = DateUtils.getInstance().nowTimestamp
        // Counted on the shown discuss at once, as the tweet version does.
        discuss.commentCount = (discuss.commentCount ?: 0) + 1
        return comment
    }

    fun configurePhotos(context: Context, photos: List<String>, extraSpace: Int, photoLayout: FlowLayout) {
        // A new mutable list is passed on, so the caller's list is not the one TweetUtils
        // receives.
        TweetUtils.configurePhotos(context, photos.toMutableList(), extraSpace, photoLayout)
    }

    /**
     * One round face per user who agreed; a tap opens that user.
     */
    fun configureAgreements(context: Context, agreements: List<User>?, holder: DiscussDetailAdapter.AgreementHolder) {
        val layout = holder.userFlowLayout
        // Clearing first keeps a reused holder from showing the previous item's faces as well. A
        // null list leaves the row empty.
        layout.removeAllViewsInLayout()
        // Faces are 30dp with 4dp gaps to the right and below. At density 2.75 that is 83px and
        // 11px.
        val size = BasicUiUtils.dip2px(context, 30f)
        val spacing = BasicUiUtils.dip2px(context, 4f)
        agreements?.forEach { user ->
            val faceView = SimpleDraweeView(context)
            val params = LinearLayout.LayoutParams(size, size)
            params.setMargins(0, 0, spacing, spacing)
            faceView.layoutParams = params
            faceView.hierarchy.roundingParams = RoundingParams.asCircle()
            faceView.hierarchy.setPlaceholderImage(R.drawable.bgr_faceview)
            faceView.setImageURI(user.faceUrl)
            faceView.setOnClickListener { PageHelper.openUserInfo(context, user) }
            layout.addView(faceView)
        }
    }

    fun shouldShowExpand(content: String?): Boolean {
        if (content == null) return false
        // For example, 80 characters on six lines gives true, and 120 characters on one line gives
        // true.
        return content.length > EXPAND_MAX_LENGTH || content.lines().size > EXPAND_MAX_LINES
    }

    /**
     * The first lines or characters of the content followed by "...全文" in the link colour.
     */
    fun getExpandableContent(context: Context, discuss: Discuss): CharSequence {
        val content = discuss.content ?: ""
        // Lines are cut first, then characters. Seven lines of 30 characters keep five lines
        // joined by four line breaks (154 characters), which are then cut to the first 100.
        var shortContent = content.lines().take(EXPAND_MAX_LINES).joinToString("\n")
        if (shortContent.length > EXPAND_MAX_LENGTH) {
            shortContent = shortContent.substring(0, EXPAND_MAX_LENGTH)
        }
        val expand = "全文"
        val sp = SpannableString("$shortContent...$expand")
        // Only the last two characters, the link word, get the colour; the dots stay in the text
        // colour.
        sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.dark_blue)), sp.length - expand.length, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }
}
