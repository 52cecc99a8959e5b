/*
 * A RecyclerView adapter that shows one discussion post as a fixed stack of rows: the post itself,
 * then an agreement header and a single row of agreeing users when there are any, then a comment
 * header and one row per comment. The discuss, agreements and comments fields drive everything,
 * and getItemViewType, getItemCount and getCommentDataRealPosition must agree on whether the
 * agreement section exists. Data arrives through configureDiscuss and configureCommentsAgreements,
 * which redraw every row, and addComment inserts a comment at the top. The like button edits the
 * local post and agreement list, reports the new state to DiscussService and redraws the list.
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
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Comment
import co.ralderex.goalsome2.Model.Entity.Temporary.CommentsAgreements
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.DiscussService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect

import com.facebook.drawee.view.SimpleDraweeView
import com.nex3z.flowlayout.FlowLayout

/**
 * The context passed in is used to inflate rows, read dimensions and colours, and open user pages.
 */
class DiscussDetailAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private var ITEM_DISCUSS: Int = 0
    private val ITEM_AGREEMENT_SPEARATOR = 1
    private val ITEM_AGREEMENTS = 2
    private val ITEM_COMMENT_SPEARATOR = 3
    private val ITEM_COMMENTS = 4

    /**
     * Pixel size of discuss_hor_margin, read once in init and passed doubled to configurePhotos.
     */
    private var photoExtraSpace: Int = 0

    private var discuss: Discuss? = null
    /**
     * A null or an empty list both mean the agreement header and row are left out.
     */
    private var agreements: ArrayList<User>? = null
    private var comments: ArrayList<Comment>? = null

    fun getDiscuss(): Discuss? {
        return discuss
    }

    /**
     * These setters do not notify the RecyclerView, unlike configureDiscuss and
     * configureCommentsAgreements, so the caller must refresh after using them.
     */
    fun setDiscuss(discuss: Discuss?) {
        this.discuss = discuss
    }

    fun getAgreements(): ArrayList<User>? {
        return agreements
    }

    fun setAgreements(agreements: ArrayList<User>?) {
        this.agreements = agreements
    }

    fun getComments(): ArrayList<Comment>? {
        return comments
    }

    fun setComments(comments: ArrayList<Comment>?) {
        this.comments = comments
    }

    interface OnClickDiscussCommentItemListener {
        fun onClick(comment: Comment, position: Int)
    }

    init {
        photoExtraSpace = context.resources.getDimensionPixelSize(R.dimen.discuss_hor_margin)
    }

    lateinit var onClickDiscussCommentItemListener: OnClickDiscussCommentItemListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than the first four, in practice ITEM_COMMENTS, gets a CommentHolder.
        if (viewType == ITEM_DISCUSS) {
            return DiscussAdapter.DiscussViewHolder(LayoutInflater.from(context).inflate(R.layout.item_community_discuss, parent, false))
        } else if (viewType == ITEM_AGREEMENT_SPEARATOR) {
            return AgreementSpearatorHolder(LayoutInflater.from(context).inflate(R.layout.item_sperator_agreement_detail, parent, false))
        } else if (viewType == ITEM_AGREEMENTS) {
            return AgreementHolder(LayoutInflater.from(context).inflate(R.layout.item_agreement, parent, false))
        } else if (viewType == ITEM_COMMENT_SPEARATOR) {
            return CommentSpearatorHolder(LayoutInflater.from(context).inflate(R.layout.item_sperator_comment_detail, parent, false))
        }
        return CommentHolder(LayoutInflater.from(context).inflate(R.layout.item_discuss_comment, parent, false))
    }

    /**
     * With agreements, rows are 0 post, 1 agreement header, 2 agreement row, 3 comment header and
     * 4 onward comments. Without them, rows are 0 post, 1 comment header and 2 onward comments.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return ITEM_DISCUSS
        }
        if (agreements != null && agreements!!.size > 0) {
            if (position == 1) {
                return ITEM_AGREEMENT_SPEARATOR
            }
            if (position == 2) {
                return ITEM_AGREEMENTS
            }
            if (position == 3) {
                return ITEM_COMMENT_SPEARATOR
            }
        } else {
            if (position == 1) {
                return ITEM_COMMENT_SPEARATOR
            }
        }
        return ITEM_COMMENTS
    }

    /**
     * The post row and the comment header are always counted, even with no comments. For example,
     * 3 comments and 5 agreements give 2 + 3 + 2 = 7. With no discuss, the count is 0 and nothing
     * is drawn.
     */
    override fun getItemCount(): Int {
        if (discuss == null) {
            return 0
        }
        var count = 1 + 1
        if (comments != null) {
            count += comments!!.size
        }
        if (agreements != null && agreements!!.size > 0) {
            count += 2
        }
        return count
    }

    /**
     * Maps an adapter position to an index in comments. Position 6 gives index 2 with agreements
     * (6 - 4) and index 4 without them (6 - 2).
     */
    private fun getCommentDataRealPosition(position: Int): Int {
        if (agreements != null && agreements!!.size > 0) {
            return position - 1/* discuss */ - 2/* agreement */ - 1/* comment spearator*/
        }
        return position - 1/* discuss */ - 1/* comment spearator*/
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (discuss == null) {
            return
        }
        // Each holder is bound by its class, not by viewType. The checks run in order, and a
        // CommentHolder reaches the last branch.
        if (holder is DiscussAdapter.DiscussViewHolder) {
            val discussUser = discuss!!.user
            holder.faceView.setImageURI(discussUser.faceUrl)
            holder.usernameLabel.text = discussUser.username
            // The photo area is hidden when the post has no photo URLs.
            if (discuss!!.photoUrls!!.size > 0) {
                // dynamic get the maximum width of photo view.
                DiscussUtils.configurePhotos(this.context, discuss!!.photoUrls!!, photoExtraSpace * 2, holder.photoLayout)
                holder.photoLayout.visibility = View.VISIBLE
            } else {
                holder.photoLayout.visibility = View.GONE
            }

            holder.contentLabel.text = discuss!!.content

            // open user info.
            holder.faceView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    PageHelper.openUserInfo(this@DiscussDetailAdapter.context, discussUser)
                }
            })

            val partitionName = discuss!!.partitionName
            // The partition name is added after a bullet only if it is non-null, non-empty and not
            // equal to the literal in the check.
            if (partitionName != null && !partitionName.isEmpty() && partitionName != "默认") {
                // createdAt is multiplied by 1000 and then turned into a Long before formatTime
                // gets it.
                holder.timePartitionLabel.text = "${DateUtils.getInstance().formatTime(context, (discuss!!.createdAt!! * 1000).toLong())} \u2022 $partitionName"
            } else {
                holder.timePartitionLabel.text = "${DateUtils.getInstance().formatTime(context, (discuss!!.createdAt!! * 1000).toLong())}"
            }
            // A count of zero shows an empty label instead of "0".
            if (discuss!!.commentCount!! > 0) {
                holder.commentBtn.text = "${discuss!!.commentCount!!}"
            } else {
                holder.commentBtn.text = ""
            }
            configureAgreeStatus(discuss!!, holder)
            // Flips isAgreed and moves agreeCount up or down by one. Adding puts the current user
            // at the front of agreements, and removing takes out the first entry with the same
            // cloudId. It then repaints the button, sends the new state to DiscussService and
            // redraws everything.
            holder.likeBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    discuss!!.isAgreed = !discuss!!.isAgreed!!
                    if (discuss!!.isAgreed!!) {
                        discuss!!.agreeCount = discuss!!.agreeCount!! + 1
                        // When agreements is null, the count still changes but no user is added to
                        // a list.
                        agreements?.apply {
                            add(0, UserUtils.getCurrent()!!)
                        }
                    } else {
                        discuss!!.agreeCount = discuss!!.agreeCount!! - 1
                        if (agreements != null) {
                            val currentUser = UserUtils.getCurrent()!!
                            var user: User? = null
                            // Users are matched by cloudId, not by reference, so the current user
                            // object does not have to be the same instance held in the list.
                            for (agreedUser in agreements!!) {
                                if (agreedUser.cloudId == currentUser.cloudId) {
                                    user = agreedUser
                                    break
                                }
                            }

                            agreements?.apply {
                                if (user != null) {
                                    remove(user)
                                }
                            }
                        }
                    }
                    this@DiscussDetailAdapter.configureAgreeStatus(discuss!!, holder)
                    DiscussService.toggleAgreement(discuss!!, discuss!!.isAgreed!!)
                    // A full refresh is needed because adding the first agreement or removing the
                    // last one adds or removes two rows and moves every comment position.
                    notifyDataSetChanged()
                }
            })
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        } else if (holder is AgreementSpearatorHolder) {
            // The header shows agreeCount from the post, not the list size.
            holder.agreementCountView.text = "有同感 (${discuss!!.agreeCount})"
        } else if (holder is AgreementHolder) {
            // All agreeing users go into this one row's layout through DiscussUtils.
            DiscussUtils.configureAgreements(this.context, agreements, holder)
        } else if (holder is CommentSpearatorHolder) {
            // The empty-comments hint follows the post's commentCount, not the size of the
            // comments list.
            if (discuss!!.commentCount!! > 0) {
                holder.emptyCommentHintView.visibility = View.GONE
            } else {
                holder.emptyCommentHintView.visibility = View.VISIBLE
            }

            holder.commentCountView.text = "评论 (${discuss!!.commentCount})"
        } else if (holder is CommentHolder) {
            val comment: Comment = comments!!.get(getCommentDataRealPosition(position))
            holder.contentLabel.text = comment.content
            holder.usernameLabel.text = comment.sender.username
            holder.faceView.setImageURI(comment.sender.faceUrl)
            holder.timeLabel.text = "${DateUtils.getInstance().formatTime(this@DiscussDetailAdapter.context,
                    (comment.createdAt!! * 1000).toLong())}"
            // The reply label stays hidden when there is no receiver, when sender and receiver
            // have the same cloudId, or when the receiver is the post author. Otherwise it shows "
            // @" and the receiver's name.
            if (comment.receiver == null || comment.sender.cloudId == comment.receiver!!.cloudId || comment.receiver!!.cloudId == discuss!!.user.cloudId) {
                holder.replyLabel.visibility = View.GONE
            } else {
                holder.replyLabel.text = " @${comment.receiver!!.username}"
                holder.replyLabel.visibility = View.VISIBLE
            }

            holder.containerView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The listener is lateinit, so tapping a comment before it is assigned throws.
                    // The position passed is where the row is laid out now, not the comments index.
                    this@DiscussDetailAdapter.onClickDiscussCommentItemListener.onClick(comment, holder.layoutPosition)
                }
            })
            holder.faceView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    PageHelper.openUserInfo(this@DiscussDetailAdapter.context, comment.sender)
                }
            })
        }
    }

    /**
     * Replaces the post and redraws every row. Until a post is set, getItemCount returns 0.
     */
    fun configureDiscuss(discuss: Discuss?) {
        this.discuss = discuss

        this.notifyDataSetChanged()
    }

    /**
     * The lists are cast to ArrayList. Each count on discuss is overwritten with its list size
     * only when discuss is already set and that list is non-null, so calling this before
     * configureDiscuss leaves the post's own counts in place.
     */
    fun configureCommentsAgreements(commentsAgreements: CommentsAgreements?) {
        comments = commentsAgreements?.comments as ArrayList<Comment>?

        if (comments != null && discuss != null) {
            discuss!!.commentCount = comments!!.size
        }

        agreements = commentsAgreements?.agreements as ArrayList<User>?

        if (agreements != null && discuss != null) {
            discuss!!.agreeCount = agreements!!.size
        }

        this.notifyDataSetChanged()
    }

    /**
     * Picks the selected or plain like icon and text colour from isAgreed. The count text is blank
     * when agreeCount is zero or less.
     */
    private fun configureAgreeStatus(discuss: Discuss, holder: DiscussAdapter.DiscussViewHolder) {
        if (discuss.isAgreed!!) {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                    R.drawable.bgr_discuss_like_selected), null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context, R.color.v2_yellow))
        } else {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                    R.drawable.bgr_discuss_like), null, null, null)
            holder.likeBtn.setTextColor(ContextCompat.getColor(context, R.color.v2_discuss_content))
        }

        if (discuss.agreeCount!! > 0) {
            holder.likeBtn.text = "" + discuss.agreeCount!!.toString()
        } else {
            holder.likeBtn.text = ""
        }
    }

    /**
     * The new comment goes to index 0 of comments, which is adapter position 4 with agreements and
     * 2 without. The comment header just above it is marked changed before the insert.
     */
    fun addComment(comment: Comment) {
        // A list is created when none exists, so the first comment can still be inserted.
        if (comments == null) {
            comments = ArrayList<Comment>()
        }
        if (agreements != null && agreements!!.size > 0) {
            this.notifyItemChanged(3)
            comments!!.add(0, comment)
            notifyItemInserted(4)
        } else {
            this.notifyItemChanged(1)
            comments!!.add(0, comment)
            notifyItemInserted(2)
        }
    }

    /**
     * Holds the agreement header's count text.
     */
    class AgreementSpearatorHolder(view: View) : RecyclerView.ViewHolder(view) {
        val agreementCountView = view.findViewById<TextView>(R.id.agreementCountView)
    }

    /**
     * Holds the comment header's count text and the hint shown when there are no comments.
     */
    class CommentSpearatorHolder(view: View) : RecyclerView.ViewHolder(view) {
        val commentCountView = view.findViewById<TextView>(R.id.commentCountView)
        val emptyCommentHintView = view.findViewById<TextView>(R.id.emptyCommentHintView)
    }

    /**
     * Holds the flow layout that DiscussUtils.configureAgreements fills with agreeing users.
     */
    class AgreementHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userFlowLayout: FlowLayout = view.findViewById(R.id.userFlowLayout)
    }

    /**
     * A comment row with a click effect. The face view is looked up as a
     * SimpleImageViewWithClickEffect and stored as a SimpleDraweeView.
     */
    class CommentHolder(commentView: View) : HolderWithClickEffect(commentView) {

        val faceView: SimpleDraweeView = commentView.findViewById<SimpleImageViewWithClickEffect>(R.id.commentFaceView)
        val usernameLabel: TextView = commentView.findViewById(R.id.commentUsernameLabel)
        val replyLabel: TextView = commentView.findViewById(R.id.commentReplyLabel)
        val timeLabel: TextView = commentView.findViewById(R.id.commentTimeLabel)
        val contentLabel: TextView = commentView.findViewById(R.id.commentContentLabel)
        val containerView: LinearLayout = commentView.findViewById(R.id.containerView)
    }
}
