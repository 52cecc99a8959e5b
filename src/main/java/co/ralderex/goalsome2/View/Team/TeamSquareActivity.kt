/*
 * Shows a two-page pager under a custom tab strip and keeps the two in sync both ways: tapping a
 * tab scrolls the pager, and a newly selected page selects its tab. onCreate inflates the layout,
 * then initView wires the tabs and pager, then initEvent hooks up the back button. The tab titles
 * and the pager pages come from the same adapter instance, so the number of tabs always equals the
 * number of pages.
 */
package co.ralderex.goalsome2.View.Team

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.CustomTabView
import kotlinx.android.synthetic.main.activity_team_square.*

class TeamSquareActivity : BaseActivity(), CustomTabView.CustomTabListener,ViewPager.OnPageChangeListener {
    //-------------------------------------------
    //  MARK - LifeCycle
    //-------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_square)
        // Must follow setContentView, since the synthetic view references used here resolve
        // against the inflated layout.
        initView()
        initEvent()
    }
    //-------------------------------------------
    //  MARK - View
    //-------------------------------------------
    private fun initView() {
        val adapter = TeamSquareAdapter()
        // Titles come from the adapter's TABS, so a third title would also add a third page
        // through getCount.
        customTabView.configure(adapter.TABS)
        customTabView.onCustomTabListener = this
        customTabView.configure(18F)
        // Marks tab 0 as selected to match the pager's starting page.
        customTabView.selectedTab(0,false);
        squareViewPager.setOnPageChangeListener(this)
        squareViewPager.adapter = adapter
    }
    //-------------------------------------------
    //  MARK - Event
    //-------------------------------------------
    private fun initEvent() {
        backBtn.setOnClickListener {
            finish()
        }
    }
    //-------------------------------------------
    //  MARK - CustomTab Delegate
    //-------------------------------------------
    override fun onTabClicked(tabIndex: Int) {
        // The scroll fires onPageSelected, which updates the tab strip, so this method does not
        // select the tab itself.
        squareViewPager.setCurrentItem(tabIndex,true)
    }
    //-------------------------------------------
    //  MARK - OnPageChangeListener
    //-------------------------------------------
    override fun onPageScrollStateChanged(state: Int) {

    }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }
    override fun onPageSelected(position: Int) {
        customTabView.selectedTab(position)
    }
}
