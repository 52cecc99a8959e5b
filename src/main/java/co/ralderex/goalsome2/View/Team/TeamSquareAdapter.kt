/*
 * Provides the pager's two pages: position 0 gets the team list view and every other position gets
 * the project list view. Each view is built on first request, added to the container once and
 * cached in a field. Later requests reuse that instance. destroyItem does nothing, so both views
 * stay attached, and instantiateItem returns the view itself as the page key.
 */
package co.ralderex.goalsome2.View.Team

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class TeamSquareAdapter : PagerAdapter(){
    //-------------------------------------------
    //  MARK - Constant
    //-------------------------------------------
    val TABS: List<String> = listOf("招募中小队", "可组队项目")
    //-------------------------------------------
    //  MARK - Variable
    //-------------------------------------------
    private var teamView:AvailableTeamTableView ?= null
    /**
     * Stays null until the pager first asks for a position other than 0.
     */
    private var projectView:AvailableProjectTableView ?= null
    //-------------------------------------------
    //  MARK - PagerAdapter
    //-------------------------------------------
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var view:View ?= null
        // Any position other than 0 falls through to the project page.
        if(position == 0) {
            if(teamView == null) {
                teamView = AvailableTeamTableView(container.context);
                // Added only when the view is created, so a later request for the same position
                // never adds it to the container a second time.
                container.addView(teamView)
            }
            view = teamView
        }
        else {
            if(projectView == null) {
                projectView = AvailableProjectTableView(container.context);
                container.addView(projectView)
            }
            view = projectView
        }
        return view!!
    }
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // A reference match is enough, because the key returned by instantiateItem is the page
        // view itself.
        return view == obj
    }
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {

    }
    override fun getCount(): Int {
        return TABS.size
    }
}
