/*
 * Lays out a tweet detail screen as one list: the tweet on row 0, then an agreement separator and
 * one row holding all agreeing users when agreements is non-empty, then a comment separator and
 * one row per comment. getItemViewType, getItemCount and getCommentDataRealPosition each work out
 * this layout from whether agreements has entries, so they must change together. configureTweet
 * sets the tweet and configureCommentsAgreements sets both lists. Nothing shows until a tweet is
 * set. Liking a tweet and addComment change the lists in place and then notify the RecyclerView.
 */
package co.ralderex.goalsome2.View.Tweet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Common.appUtils.DiscussUtils
import co.ralderex.goalsome2.Model.Common.appUtils.TweetUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Comment
import co.ralderex.goalsome2.Model.Entity.Temporary.CommentsAgreements
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.TweetService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Discuss.DiscussDetailAdapter

class TweetDetailAdapter (private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the view type codes that getItemViewType returns and onCreateViewHolder checks.
     * Any code not matched there makes a comment row.
     */
    private  var ITEM_TWEET = 0

    private val ITEM_COMMENT_SPEARATOR = 3
    private val ITEM_COMMENTS = 4
    private val ITEM_AGREEMENT_SPEARATOR = 1
    private val ITEM_AGREEMENTS = 2

    lateinit var onClickTweetCommentItemListener: OnClickTweetCommentItemListener
    interface OnClickTweetCommentItemListener{
        fun onClick(comment: Comment,position: Int)
    }

    private var photoExtraSpace = context.resources.getDimensionPixelSize(R.dimen.tweet_hor_margin) + context.resources.getDimensionPixelSize(R.dimen.tweet_photo_layout_padding)



    /**
     * While this is null, getItemCount is zero and onBindViewHolder binds nothing.
     */
    var tweet : Tweet?= null
    var comments : ArrayList<Comment>? = null
    /**
     * A null or empty list drops both agreement rows from the layout.
     */
    var agreements : ArrayList<User>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_TWEET) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_community_tweet, parent, false)
            return TweetViewHolder(view)
        }else if( viewType==ITEM_AGREEMENT_SPEARATOR){
            val view = LayoutInflater.from(context).inflate(R.layout.item_sperator_agreement_detail, parent, false)
            return DiscussDetailAdapter.AgreementSpearatorHolder(view)
        }else if( viewType==ITEM_AGREEMENTS){
            val view = LayoutInflater.from(context).inflate(R.layout.item_agreement, parent, false)
            return DiscussDetailAdapter.AgreementHolder(view)
        }else if( viewType==ITEM_COMMENT_SPEARATOR){
            val view = LayoutInflater.from(context).inflate(R.layout.item_sperator_comment_detail, parent, false)
            return DiscussDetailAdapter.CommentSpearatorHolder(view)
        }else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_tweet_comment, parent, false)
            return DiscussDetailAdapter.CommentHolder(view)
        }
    }

    /**
     * With agreements and three comments the types run 0,1,2,3,4,4,4. Without agreements they run
     * 0,3,4,4,4.
     */
    override fun getItemViewType(position: Int): Int {
        if(position==0){
            return ITEM_TWEET
        }
        else if(agreements!=null && agreements!!.size>0){
            if(position==1){
                return ITEM_AGREEMENT_SPEARATOR
            }else if(position==2){
                return ITEM_AGREEMENTS
            }else if(position==3) {
                return ITEM_COMMENT_SPEARATOR
            }else{
                return ITEM_COMMENTS
            }
        }
        else {
            if(position==1){
                return ITEM_COMMENT_SPEARATOR
            }else{
                return ITEM_COMMENTS
            }
        }
    }


    /**
     * With agreements there are 4 fixed rows plus the comments, so three comments give 7. Without
     * agreements it is 2 plus the comments.
     */
    override fun getItemCount(): Int {
        if(tweet==null) return 0
        else {
            val commentsCount = if(comments==null) 0 else  comments!!.size
            if(agreements!=null && agreements!!.size>0){
                return 4 + commentsCount
            }
            else {
                return 2 + commentsCount
            }

        }
    }

    fun configureTweet(tweet: Tweet?){
        this.tweet = tweet
        // Every row is refreshed: the first tweet also brings the separator and comment rows.
        notifyDataSetChanged()
    }

    // Rows before the comments: tweet, comment separator, plus agreement separator and agreement list when present
    private fun getCommentDataRealPosition(position: Int): Int {
        if(agreements!=null && agreements!!.size>0){
            // With agreements, position 5 maps to comment index 1. Without them, position 3 maps
            // to index 1.
            return position - 1 - 2 - 1
        }
        return position - 1 - 1
    }

    /**
     * Puts the comment at index 0 and inserts its row right after the comment separator, at 4 or
     * 2. The separator is rebound but reads tweet.commentCount, which this method does not change.
     */
    fun addComment(comment : Comment){
        if(comments==null){
            comments = ArrayList<Comment>()
        }
        if(agreements!=null && agreements!!.size>0){
            notifyItemChanged(3)
            comments!!.add(0, comment)
            notifyItemInserted(4)
        }else{
            notifyItemChanged(1)
            comments!!.add(0, comment)
            notifyItemInserted(2)

        }
    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(tweet==null) return
        if(holder is TweetViewHolder){
            holder.configure(context,tweet!!)
            // Flips isAgreed, moves agreeCount by one, and either adds the current user to the
            // front of agreements or removes the entry with the same cloudId. A null list is left
            // as it is. A full refresh follows because the first like or last unlike adds or
            // removes the agreement rows and shifts every later position.
            holder.likeBtn.setOnClickListener {
                tweet!!.isAgreed = !tweet!!.isAgreed
                if (tweet!!.isAgreed) {
                    tweet!!.agreeCount+=1
                    agreements?.add(0, UserUtils.getCurrent()!!)
                }else{
                    tweet!!.agreeCount-=1
                    if(agreements!=null){
                        val current = UserUtils.getCurrent()!!
                        var agreement = agreements!!.firstOrNull { it.cloudId==current.cloudId }
                        if(agreement!=null){
                            agreements?.remove(agreement)
                        }
                    }
                }
                TweetUtils.configureAgreeStatus(context, tweet!!, holder)
                TweetService.toggleAgreement(tweet!!, tweet!!.isAgreed)
                notifyDataSetChanged()
            }
            // On the detail screen the tweet row ignores taps on its info area and comment button.
            holder.infoLayout.isClickEffectEnabled = false
            holder.infoLayout.setOnClickListener {  }
            holder.commentBtn.setOnClickListener { }
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        }else  if( holder is DiscussDetailAdapter.AgreementSpearatorHolder) {
            holder.agreementCountView.text = "击掌 (" + tweet!!.agreeCount + ")"
        }else  if (holder is DiscussDetailAdapter.AgreementHolder) {
            DiscussUtils.configureAgreements(context, agreements, holder)
        }else  if( holder is DiscussDetailAdapter.CommentSpearatorHolder) {
            // The empty hint shows only when commentCount is zero or less.
            holder.emptyCommentHintView.visibility=if(tweet!!.commentCount>0)View.GONE else View.VISIBLE
            holder.commentCountView.text="评论 (" + tweet!!.commentCount +")"
        }else  if (holder is DiscussDetailAdapter.CommentHolder) {
            val comment= comments!![getCommentDataRealPosition(position)]
            holder.contentLabel.text= comment.content
            holder.usernameLabel.text=comment.sender.username
            holder.faceView.setImageURI(comment.sender.faceUrl)
            // createdAt is read as seconds and passed on as milliseconds.
            holder.timeLabel.text=DateUtils.getInstance().formatTime(context, ( comment.createdAt * 1000).toLong())
            // The @receiver label shows only for a reply to someone who is neither the sender nor
            // the tweet's author.
            if(comment.receiver!=null && comment.sender.cloudId!=comment.receiver!!.cloudId && comment.receiver!!.cloudId!=tweet!!.user.cloudId){
                holder.replyLabel.text=" @"+comment.receiver!!.username
                holder.replyLabel.visibility=View.VISIBLE
            }else{
                holder.replyLabel.visibility=View.GONE
            }


            holder.containerView.setOnClickListener{
                // The position is where the row is laid out now, which moves when comments are
                // added above it. The listener is lateinit, so a tap before it is set throws.
                onClickTweetCommentItemListener.onClick(comment,holder.layoutPosition)
            }
            holder.faceView.setOnClickListener{
                PageHelper.openUserInfo(context, comment.sender)
            }
        }
    }




    /**
     * A null argument clears both lists. A non-null list overwrites the tweet's matching count
     * with its size, so the separators match the loaded lists.
     */
    fun configureCommentsAgreements(commentsAgreements: CommentsAgreements?){
        this.comments=commentsAgreements?.comments as ArrayList<Comment>?
        if(comments!=null) tweet?.commentCount=comments!!.size

        this.agreements=commentsAgreements?.agreements as ArrayList<User>?
        if(agreements!=null) tweet?.agreeCount=agreements!!.size
        notifyDataSetChanged()
    }

}
