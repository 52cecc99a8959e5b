/*
 * Supplies the three community pages (tweet, rank, discuss) to a ViewPager. Each page view is
 * created the first time its position is requested, then added to the container and cached, so
 * later requests return the same instance. pageDidSelected forwards a selection to the matching
 * cached page. destroyItem does nothing, so a created page stays attached.
 */
package co.ralderex.goalsome2.View.Community

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import co.ralderex.goalsome2.View.Discuss.CommunityDiscussView
import co.ralderex.goalsome2.View.Rank.CommunityRankView
import co.ralderex.goalsome2.View.Tweet.CommunityTweetView

class MainCommunityAdapter : PagerAdapter() {

    /**
     * These are the tab labels, and their count sets the page count. Any position other than 0 or
     * 1 maps to the discuss page.
     */
    val TABS = listOf("动态", "排行榜", "安利")

    private var tweetView: CommunityTweetView? = null
    private var rankView: CommunityRankView? = null
    private var discussView: CommunityDiscussView? = null
    /**
     * The page view itself is the key object returned from instantiateItem, so comparing identity
     * is enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj
    override fun getCount() = TABS.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (position == 0) {
            if (tweetView == null) {
                tweetView = CommunityTweetView(container.context)
                container.addView(tweetView)
            }
            return tweetView!!
        } else if (position == 1) {
            if (rankView == null) {
                rankView = CommunityRankView(container.context)
                container.addView(rankView)
            }
            return rankView!!

        } else {
            if (discussView == null) {
                discussView = CommunityDiscussView(container.context)
                container.addView(discussView)
            }
            return discussView!!
        }
    }

    fun pageDidSelected(position: Int) {
        if (position == 0) {
            // The safe calls mean a page that has not been created yet gets no notification.
            tweetView?.viewDidVisible()
        } else if (position == 1) {
            rankView?.viewDidVisible()
        } else {
            discussView?.viewDidVisible()
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    }

}
