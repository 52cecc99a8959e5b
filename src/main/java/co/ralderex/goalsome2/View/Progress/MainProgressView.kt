/*
 * Hosts the progress screen: it shows a loading layout, then swaps in the real layout on a later
 * message-queue pass. initView links a tab bar and a pager so that each one follows the other.
 * initEvent wires the team square and create team buttons.
 */
package co.ralderex.goalsome2.View.Progress

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.CustomTabView
import co.ralderex.goalsome2.View.Common.ImageButtonWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper

class MainProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Show the loading layout first, then replace it with the real content
        LayoutInflater.from(context).inflate(R.layout.view_team_loading, this)
        // Work posted here runs after construction. The loading layout was inflated first, so it
        // sits at index 0, and the real content is added after it; removeViewAt(0) then drops only
        // the loading root.
        post {
            LayoutInflater.from(context).inflate(R.layout.view_main_progress, this)
            initView()
            initEvent()
            removeViewAt(0)
        }
    }

    private fun initEvent() {
        findViewById<ImageButtonWithClickEffect>(R.id.teamSquareBtn).setOnClickListener {
            PageHelper.openTeamSquare(context)
        }

        findViewById<ImageButtonWithClickEffect>(R.id.createTeamBtn).setOnClickListener {
            // The create page receives a new, empty Team.
            PageHelper.openTeamCreateView(context, Team())
        }
    }

    private fun initView() {
        // The tabs and the pager follow each other, as on the community tab.
        val adapter = MainProgressAdapter()
        val tab = findViewById<CustomTabView>(R.id.progressTab)
        val pager = findViewById<ViewPager>(R.id.progressViewPager)
        tab.configure(adapter.TABS)
        // A tab click scrolls the pager with animation, and a page change selects the matching
        // tab, so swipes and clicks stay in step.
        tab.onCustomTabListener = object : CustomTabView.CustomTabListener {
            override fun onTabClicked(tabIndex: Int) = pager.setCurrentItem(tabIndex, true)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = tab.selectedTab(position)
        })
        pager.adapter = adapter
        // Selects the first tab to match the pager's starting page 0, which is the team view.
        tab.selectedTab(0, false)
    }

    fun viewDidVisible() {}
}
