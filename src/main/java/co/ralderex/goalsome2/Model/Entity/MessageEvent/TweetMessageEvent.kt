/*
 * A new-tweet flag, an optional Tweet and deleteTweetId defaulting to 0.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet

class TweetMessageEvent {
    var hasNewTweet: Boolean = false
    var newTweet: Tweet? = null
    var deleteTweetId: Long = 0
}
