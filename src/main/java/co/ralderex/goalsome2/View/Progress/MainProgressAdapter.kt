/*
 * Pages a pager between two lazily built views: position 0 is a team view and any other position
 * is a project view. Each view is created and added to the container on its first request, then
 * returned again on later calls. Because destroyItem does nothing, both views stay attached and
 * are reused.
 */
package co.ralderex.goalsome2.View.Progress

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import co.ralderex.goalsome2.View.Project.ProgressProjectView
import co.ralderex.goalsome2.View.Team.ProgressTeamView

class MainProgressAdapter : PagerAdapter() {
    private var projectView: ProgressProjectView? = null
    private var teamView: ProgressTeamView? = null
    /**
     * The pager count and the tab bar both come from this list, so its order must match
     * instantiateItem, where index 0 is the team view.
     */
    val TABS = listOf("小队", "项目")

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object is its own view, so an identity comparison is enough.
        return view == `object`
    }

    override fun getCount(): Int {
        return TABS.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return if (position == 0) {
            if (teamView == null) {
                teamView = ProgressTeamView(container.context)
                container.addView(teamView)
            }
            teamView!!
        } else {
            if (projectView == null) {
                projectView = ProgressProjectView(container.context)
                container.addView(projectView)
            }
            projectView!!
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {}
}
