/*
 * Supplies the two pages of the profile pager, creating each page view once and reusing it
 * afterwards.
 */
package co.ralderex.goalsome2.View.Mine

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import co.ralderex.goalsome2.View.Bao.MainMineBaoView
import co.ralderex.goalsome2.View.Project.MainMineProjectView

class MainMineViewAdapter(var pageCount: Int) : PagerAdapter() {

    private var baoView: MainMineBaoView? = null
    private var projectView: MainMineProjectView? = null

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return this.pageCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Position 0 is the project view; every other position gets the bao view, added to the
        // container only on first creation.
        if (position == 0) {
            if (this.projectView == null) {
                this.projectView = MainMineProjectView(container.context)
                container.addView(this.projectView)
            }
            return this.projectView!!
        } else {
            if (this.baoView == null) {
                this.baoView = MainMineBaoView(container.context)
                container.addView(this.baoView)
            }
            return this.baoView!!
        }
    }

    /**
     * Nothing is removed, so both page views stay in the container and the cached instances stay
     * valid for later instantiateItem calls.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

    }

}
