/*
 * Builds a row of text tabs inside the inflated tab_custom layout, highlights the selected one and
 * slides an indicator image under it. configure(tabs) rebuilds the tabs, and a click on a tab
 * calls selectedTab and then the listener with that tab's index. selectedTab restyles every tab
 * through toggleTabStatus and posts moveIndicator so that positions are read after layout.
 * enableBadge binds a single badge to one tab, and configure(badgeCount) then shows or hides it.
 * Before enableBadge runs, configure(badgeCount) has no effect.
 */
package co.ralderex.goalsome2.View.Common

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import co.ralderex.goalsome2.R
import q.rorbin.badgeview.QBadgeView

class CustomTabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * These default titles do not become tab views until configure(tabs) runs.
     */
    var tabs: List<String> = listOf("小队","项目")
    private var DEFAULT_SELECTED_FONT_SIZE: Float = 20f
    private val DEFAULT_NORMAL_FONT_SIZE: Float = 14f

    var onCustomTabListener: CustomTabListener? = null

    interface CustomTabListener {
        fun onTabClicked(tabIndex:Int)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.tab_custom, this)
    }

    private var badgeView: QBadgeView? = null
    private var badgeTab: TextViewWithClickEffect? = null

    fun configure(badgeCount: Int) {

        // A count of zero hides the badge; all three calls are skipped while badgeView is null,
        // which is the case before enableBadge.
        if (badgeCount == 0) {
            badgeView?.visibility = View.GONE
        }
        else {
            badgeView?.visibility = View.VISIBLE
        }

        badgeView?.setBadgeNumber(badgeCount)
    }

    fun enableBadge(index: Int) {

        // Only the first call binds a badge; later calls with other indices are ignored.
        if (badgeView == null) {
            val tabLayout = findViewById<LinearLayout>(R.id.tabLayout)
            val child = tabLayout.getChildAt(index)

            badgeTab = child as TextViewWithClickEffect

            badgeView = QBadgeView(context)
            val badge = badgeView!!.bindTarget(badgeTab!!)
            badge.setShowShadow(false)
            badge.setBadgeBackgroundColor(ContextCompat.getColor(context, R.color.red))
            badge.setBadgeTextSize(9f, true)
            badge.setBadgeGravity(Gravity.BOTTOM or Gravity.END);
        }
    }

    fun configure(tabs: List<String>) {

        val tabLayout = findViewById<LinearLayout>(R.id.tabLayout)
        // Clears old tab views so that repeated calls do not append duplicates.
        tabLayout.removeAllViewsInLayout()

        this.tabs = tabs
        for (index in 0..tabs.size-1) {
            val title = tabs[index]
            initTab(title, index)
        }
    }

    fun configure(selectedFontSize: Float) {
        // This affects only tabs restyled after the call, for example on the next selectedTab.
        DEFAULT_SELECTED_FONT_SIZE = selectedFontSize
    }

    private fun getTabAtIndex(index: Int): TextViewWithClickEffect {
        val tabLayout = findViewById<LinearLayout>(R.id.tabLayout)
        val child = tabLayout.getChildAt(index)

        // When the child at this index is not a TextViewWithClickEffect, the tab stored by
        // enableBadge is returned instead, so only the badge tab is expected to differ.
        return if (child is TextViewWithClickEffect) {
            child
        }
        else {
            badgeTab!!
        }
    }

    private fun initTab(title: String, index: Int) {

        // Each new tab starts in the unselected grey style, and its click reports the index it was
        // built with, so indices follow list order.
        val tab = TextViewWithClickEffect(context)
        tab.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        tab.text = title
        tab.gravity = Gravity.BOTTOM
        tab.setTextColor(ContextCompat.getColor(context, R.color.v2_tab_grey))
        tab.setTextSize(DEFAULT_NORMAL_FONT_SIZE)
        tab.typeface = Typeface.DEFAULT_BOLD

        val padding = context.resources.getDimension(R.dimen.tab_padding).toInt()
        tab.setPadding(padding, 0, padding, 0)

        val tabLayout = findViewById<LinearLayout>(R.id.tabLayout)
        tabLayout.addView(tab)

        tab.setOnClickListener {
            selectedTab(index)
            onCustomTabListener?.onTabClicked(index)
        }
    }

    fun selectedTab(tabIndex:Int, withAnimation:Boolean = true) {
        val tabLayout = findViewById<LinearLayout>(R.id.tabLayout)

        var targetTab: TextViewWithClickEffect? = null

        for (index in 0..tabLayout.childCount - 1) {
            val tab = getTabAtIndex(index)
            if (index == tabIndex) {
                toggleTabStatus(tab, true)
                targetTab = tab
            }
            else {
                toggleTabStatus(tab, false)
            }
        }

        // tabIndex must lie in 0 until childCount; otherwise targetTab stays null and the !!
        // throws a NullPointerException. Posting defers the move until the tab has been laid out,
        // so its width and screen position hold real values.
        targetTab!!.post {
            moveIndicator(targetTab!!, withAnimation)
        }
    }

    private fun moveIndicator(targetTab: TextViewWithClickEffect, withAnimation: Boolean) {

        //x
        val location = IntArray(2)
        targetTab.getLocationOnScreen(location)

        var parentLocation = IntArray(2)
        this.getLocationOnScreen(parentLocation)

        val indicatorView = findViewById<ImageView>(R.id.indicatorView)

        // Centres the indicator under the tab in this view's coordinates and shifts it by 2
        // pixels; the centring term uses integer division. Example: a tab at screen x 300 with
        // width 100, an indicator of width 20 and this view at screen x 40 give 300 + 40 + 2 - 40
        // = 302.
        var translationX = location[0].toFloat() + (targetTab.width - indicatorView.width)/2 + 2 - parentLocation[0]

        if (withAnimation) {
            val animator = ObjectAnimator.ofFloat(indicatorView, "x", indicatorView.x, translationX).setDuration(300)
            animator.start()
        }
        else {
            indicatorView.x = translationX
        }

        indicatorView.visibility = View.VISIBLE
    }

    private fun toggleTabStatus(tab: TextViewWithClickEffect, isSelected: Boolean) {

        if (isSelected) {
            tab.setTextSize(DEFAULT_SELECTED_FONT_SIZE)
            tab.setTextColor(ContextCompat.getColor(context, R.color.red))
        }
        else {
            tab.setTextSize(DEFAULT_NORMAL_FONT_SIZE)
            tab.setTextColor(ContextCompat.getColor(context, R.color.v2_tab_grey))
        }
    }
}
