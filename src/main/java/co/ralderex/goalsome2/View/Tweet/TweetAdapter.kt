/*
 * Fills a RecyclerView with one community tweet row per entry in tweetList, inflating each row and
 * passing its tweet to TweetViewHolder.configure.
 */
package co.ralderex.goalsome2.View.Tweet

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.R

class TweetAdapter(private var context: Context) : RecyclerView.Adapter<TweetViewHolder>() {

    var tweetList : ArrayList<Tweet>?= null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : TweetViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_community_tweet, parent, false)
        return TweetViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder is not reached before a list is
        // set.
        return tweetList?.size?:0
    }

    override fun onBindViewHolder(holder: TweetViewHolder, position : Int) {
        val tweet = tweetList!![position]
        holder.configure(context, tweet)
    }
}
