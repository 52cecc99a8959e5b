/*
 * Binds a nullable list of Discuss posts into RecyclerView rows that show the author's avatar and
 * name, an optional photo grid, collapsible content, comment and like counts, a formatted time and
 * a partition label. The caller assigns discussList and must notify the adapter itself, and a null
 * list counts as empty. Per-row UI state is kept on the Discuss objects rather than on the
 * holders. Tapping the content sets isContentExpanded and rebinds the row. Tapping like flips
 * isAgreed, adjusts agreeCount locally, redraws the button and then calls
 * DiscussService.toggleAgreement.
 */
package co.ralderex.goalsome2.View.Discuss

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.appUtils.DiscussUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Service.DiscussService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect

import com.facebook.drawee.view.SimpleDraweeView
import com.nex3z.flowlayout.FlowLayout

/**
 * 动态的通用列表
 */
class DiscussAdapter(context: Context) : RecyclerView.Adapter<DiscussAdapter.DiscussViewHolder>() {
    private var context: Context
    /**
     * Read once at construction from discuss_hor_margin; onBindViewHolder passes twice this pixel
     * value to DiscussUtils.configurePhotos.
     */
    private var photoExtraSpace: Int = 0

    /**
     * While this is null, getItemCount returns 0, so onBindViewHolder is never asked to unwrap it.
     */
    var discussList: ArrayList<Discuss>? = null

    init {
        this.context = context

        photoExtraSpace = context.resources.getDimensionPixelSize(R.dimen.discuss_hor_margin)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscussViewHolder {
        val convertView = LayoutInflater.from(context).inflate(R.layout.item_community_discuss, parent, false)
        return DiscussViewHolder(convertView)
    }

    override fun getItemCount(): Int {
        return discussList?.size ?: 0
    }

    override fun onBindViewHolder(holder: DiscussViewHolder, position: Int) {
        // The force unwrap relies on getItemCount having reported a non-null list.
        val discuss = discussList!![position]
        val user = discuss.user

        holder.faceView.setImageURI(user.faceUrl)
        holder.usernameLabel.text = user.username

        holder.faceView.setOnClickListener { PageHelper.openUserInfo(context, user) }

        val photoUrls = discuss.photoUrls
        if (photoUrls.size > 0) {
            // 配置图片内容
            DiscussUtils.configurePhotos(context, discuss.photoUrls, photoExtraSpace * 2, holder.photoLayout)

            holder.photoLayout.visibility = View.VISIBLE
        } else {
            holder.photoLayout.visibility = View.GONE
        }

        // A collapsed post whose content passes shouldShowExpand gets the text built by
        // getExpandableContent. Expanded posts and posts that need no expansion get the raw
        // content.
        if (!discuss.isContentExpanded) {
            val content = discuss.content
            if (DiscussUtils.shouldShowExpand(content)) {
                holder.contentLabel.text = DiscussUtils.getExpandableContent(context, discuss)
            } else {
                holder.contentLabel.text = discuss.content
            }
        } else {
            holder.contentLabel.text = discuss.content
        }

        // Expansion only goes one way, because this listener only ever sets the flag to true.
        // notifyItemChanged reruns onBindViewHolder, which then takes the full-text branch. The
        // position used is the one captured at bind time.
        holder.contentLabel.setOnClickListener {
            if (!discuss.isContentExpanded) {
                val content = discuss.content
                if (DiscussUtils.shouldShowExpand(content)) {
                    discuss.isContentExpanded = true
                    notifyItemChanged(position)
                }
            }
        }

        if (discuss.commentCount > 0) {
            holder.commentBtn.text = discuss.commentCount.toString()
        } else {
            holder.commentBtn.text = ""
        }

        configureAgreeStatus(discuss, holder)

        // createdAt is multiplied by 1000 and converted to Long before formatting, so a value of
        // 1500000000 reaches formatTime as 1500000000000.
        holder.timeLabel.text = DateUtils.getInstance()
                .formatTime(context, (discuss.createdAt * 1000).toLong())

        holder.commentBtn.setOnClickListener { PageHelper.openDiscussDetail(context, discuss) }

        val partitionName = discuss.partitionName

        // The span starts at 4, the length of "发表于 ", so for a partition named "读书" the
        // highlighted range is 4 to 6. A null, empty or "默认" name falls back to the fixed text,
        // with 4 to 8 covering "默认分区".
        if (partitionName != null && partitionName.isNotEmpty() && partitionName != "默认") {
            holder.timePartitionLabel.text = StringUtils.getSpannable("发表于 $partitionName", 4, 4 + partitionName.length, ContextCompat.getColor(context, R.color.v2_dark_grey))
        } else {
            holder.timePartitionLabel.text = StringUtils.getSpannable("发表于 默认分区", 4, 8, ContextCompat.getColor(context, R.color.v2_dark_grey))
        }

        // The model and button update before the service call, so each tap moves agreeCount by
        // exactly one whatever the call's outcome.
        holder.likeBtn.setOnClickListener {
            discuss.isAgreed = !discuss.isAgreed
            if (discuss.isAgreed) {
                discuss.agreeCount = discuss.agreeCount + 1
            } else {
                discuss.agreeCount = discuss.agreeCount - 1
            }

            configureAgreeStatus(discuss, holder)
            DiscussService.toggleAgreement(discuss, discuss.isAgreed)
        }
    }

    /**
     * Shared by binding and the like listener so both render identically: the selected drawable
     * with yellow text when agreed, and the plain drawable with the content color otherwise. A
     * count of zero or less leaves the text blank.
     */
    private fun configureAgreeStatus(discuss: Discuss, holder: DiscussViewHolder) {
        if (discuss.isAgreed) {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                    R.drawable.bgr_discuss_like_selected), null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context, R.color.v2_yellow))
        } else {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                    R.drawable.bgr_discuss_like), null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context,
                    R.color.v2_discuss_content))
        }

        if (discuss.agreeCount > 0) {
            holder.likeBtn.text = "" + discuss.agreeCount
        } else {
            holder.likeBtn.text = ""
        }
    }

    class DiscussViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup runs once per holder, so rebinding reuses these references instead of
         * searching the view tree again.
         */
        val faceView: SimpleDraweeView = view.findViewById<SimpleImageViewWithClickEffect>(R.id.faceView)
        val usernameLabel: TextView = view.findViewById(R.id.usernameLabel)
        val contentLabel: TextView = view.findViewById(R.id.contentLabel)
        val timePartitionLabel: TextView = view.findViewById(R.id.timePartitionLabel)
        val commentBtn: TextView = view.findViewById<TextViewWithClickEffect>(R.id.commentBtn)
        val timeLabel = view.findViewById<TextView>(R.id.timeLabel)
        val likeBtn: TextView = view.findViewById<TextViewWithClickEffect>(R.id.likeBtn)
        val photoLayout: FlowLayout = view.findViewById(R.id.photoLayout)
        val actionLayout = view.findViewById<LinearLayout>(R.id.actionLayout)
    }
}
