/*
 * A two-tab header that switches between a project tab and a tweet tab. The selected tab is shown
 * in bold, and a shared indicator view slides under it. Clicking a tab, or calling switchTab,
 * restyles the tabs, animates the indicator and notifies the listener. switchTabStatusOnly does
 * the same restyling and animation but does not notify the listener.
 */
package co.ralderex.goalsome2.View.User

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import co.ralderex.goalsome2.R
import kotlinx.android.synthetic.main.view_user_info_tab.view.*

class UserInfoTabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_user_info_tab, this)
        initView()
        initEvent()
    }

    // Must be assigned before any tab click or switchTab call, because both click handlers call it
    // and reading an unset lateinit throws.
    lateinit var onUserInfoTabSelectedListener: OnUserInfoTabSelectedListener

    private fun initView() {

    }
    private fun initEvent() {
        tabProject.setOnClickListener {
            didClickTab(tabProject)
            onUserInfoTabSelectedListener.onTabSelected(TAB_TAG.PROJECT)
        }
        tabTweet.setOnClickListener {
            didClickTab(tabTweet)
            onUserInfoTabSelectedListener.onTabSelected(TAB_TAG.TWEET)
        }
    }

    private fun resetTabs() {
        changeTabBtnStatus(false, tabProject)
        changeTabBtnStatus(false, tabTweet)
    }

    // Goes through performClick, so the listener fires just as for a real tap; any value other
    // than TWEET selects the project tab.
    fun switchTab(tabTag: TAB_TAG) {
        if (tabTag == TAB_TAG.TWEET) {
            tabTweet.performClick()
        } else {
            tabProject.performClick()
        }
    }
    // The indicator's left and right edges animate separately and at the same time, each over 200
    // ms, from their current positions to the tab's bounds.
    private fun didClickTab(tab: TextView) {
        resetTabs()
        changeTabBtnStatus(true, tab)
        ObjectAnimator.ofInt(indicatorView, "left", indicatorView.left, tab.left).setDuration(200).start()
        ObjectAnimator.ofInt(indicatorView, "right", indicatorView.right, tab.right).setDuration(200).start()
    }

    // Updates only the visual state and skips the listener, so callers that already know the page
    // changed are not notified again; any value other than PROJECT selects the tweet tab.
    fun switchTabStatusOnly(tabTag: TAB_TAG) {
        if (tabTag == TAB_TAG.PROJECT) {
            didClickTab(tabProject)
        } else {
            didClickTab(tabTweet)
        }
    }

    private fun changeTabBtnStatus(isSelected: Boolean, tab: TextView) {
        if (isSelected) {
            tab.setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            tab.setTypeface(Typeface.DEFAULT)
        }
    }

    interface OnUserInfoTabSelectedListener {
        fun onTabSelected(tab: TAB_TAG)
    }

    enum class TAB_TAG {
        TWEET, PROJECT
    }

}
