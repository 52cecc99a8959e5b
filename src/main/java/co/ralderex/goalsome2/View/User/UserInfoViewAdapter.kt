/*
 * Supplies two pages for a ViewPager, a tweet view and a project view, both built for the same
 * user. Each view is created lazily on first request and added to the container once, then kept
 * for the adapter's lifetime.
 */
package co.ralderex.goalsome2.View.User

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.View.Project.UserInfoProjectView
import co.ralderex.goalsome2.View.Tweet.UserInfoTweetView

class UserInfoViewAdapter: PagerAdapter {
    var pageCount: Int
    var user: User

    constructor(pageCount: Int, user: User) {
        this.pageCount = pageCount
        this.user = user
    }

    /**
     * Pages are keyed by the view itself, so the object returned from instantiateItem is the page
     * view.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * Cached page views; once set, they are reused on every later instantiateItem call.
     */
    private var tweetView: UserInfoTweetView? = null
    private var projectView: UserInfoProjectView? = null

    /**
     * Position 0 yields the tweet view, and every other position returns the one shared project
     * view. A cached view is returned without being added to the container again.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (position == 0) {
            if (tweetView == null) {
                tweetView = UserInfoTweetView(user, container.context)
                container.addView(tweetView)
            }
            return tweetView!!
        }
        if (projectView == null) {
            projectView = UserInfoProjectView(user, container.context)
            container.addView(projectView)
        }
        return projectView!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Pages are cached and stay attached to the container
    }
}
