/*
 * A three-button tab strip (tweet, discuss, notification) with a sliding indicator and an unread
 * badge on the notification button. A click on any button restyles all three, animates the
 * indicator under the clicked one and then reports its TAB_TAG to onCommunityTabSelectedListener.
 * switchTab goes through performClick, so the listener fires. switchTabStatusOnly updates only the
 * visuals. The badge is bound to the notification button once in init, and its number is set from
 * outside.
 */
package co.ralderex.goalsome2.View.Community

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.R

import q.rorbin.badgeview.QBadgeView

class MainCommunityTab @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val notificationBadgeView = QBadgeView(context)

    /**
     * Must be assigned before any tab is clicked or switchTab is called. Otherwise the click
     * handler throws because the property is uninitialized.
     */
    lateinit var onCommunityTabSelectedListener: OnCommunityTabSelectedListener

    enum class TAB_TAG {
        TWEET, DISCUSS, NOTIFICATION
    }

    interface OnCommunityTabSelectedListener {
        fun onCommunityTabSelected(tab: TAB_TAG)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.tab_main_community, this)

        // Restyling and animation run before the listener is called, so the strip already shows
        // the new tab when the callback runs.
        findViewById<TextView>(R.id.tweetTabBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                didClickTab(findViewById<TextView>(R.id.tweetTabBtn))
                onCommunityTabSelectedListener.onCommunityTabSelected(TAB_TAG.TWEET)
            }

        })
        findViewById<TextView>(R.id.discussTabBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                didClickTab(findViewById<TextView>(R.id.discussTabBtn))
                onCommunityTabSelectedListener.onCommunityTabSelected(TAB_TAG.DISCUSS)

            }

        })
        findViewById<TextView>(R.id.notificationTabBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                didClickTab(findViewById<TextView>(R.id.notificationTabBtn))
                onCommunityTabSelectedListener.onCommunityTabSelected(TAB_TAG.NOTIFICATION)
            }

        })

        // The badge is bound and styled once here. configureUnReadNotificationCount later changes
        // only the number shown.
        notificationBadgeView.bindTarget(findViewById<TextView>(R.id.notificationTabBtn)).setShowShadow(false)
            .setBadgeBackgroundColor(ContextCompat.getColor(context, R.color.red)).setBadgeTextSize(8F, true)
            .setBadgeGravity(Gravity.END or Gravity.BOTTOM)
    }

    /// ======================================
    //  public methods
    /// ======================================
    fun configureUnReadNotificationCount(unReadCount: Int) {
        notificationBadgeView.badgeNumber = unReadCount
    }

    private fun resetTabs() {
        changeTabBtnStatus(false, findViewById<TextView>(R.id.tweetTabBtn))
        changeTabBtnStatus(false, findViewById<TextView>(R.id.discussTabBtn))
        changeTabBtnStatus(false, findViewById<TextView>(R.id.notificationTabBtn))
    }

    /**
     * performClick runs the button's click handler, so this both restyles the strip and notifies
     * the listener. Any tag other than TWEET or DISCUSS selects the notification tab.
     */
    fun switchTab(tabTag: MainCommunityTab.TAB_TAG) {
        if (tabTag == MainCommunityTab.TAB_TAG.TWEET) {
            findViewById<TextView>(R.id.tweetTabBtn).performClick()
        } else if (tabTag == MainCommunityTab.TAB_TAG.DISCUSS) {
            findViewById<TextView>(R.id.discussTabBtn).performClick()
        } else {
            findViewById<TextView>(R.id.notificationTabBtn).performClick()
        }
    }

    /**
     * Makes the same visual selection without the listener callback, for keeping the strip in step
     * with a change made elsewhere.
     */
    fun switchTabStatusOnly(tabTag: MainCommunityTab.TAB_TAG) {
        if (tabTag == MainCommunityTab.TAB_TAG.TWEET) {
            didClickTab(findViewById<TextView>(R.id.tweetTabBtn))
        } else if (tabTag == MainCommunityTab.TAB_TAG.DISCUSS) {
            didClickTab(findViewById<TextView>(R.id.discussTabBtn))
        } else {
            didClickTab(findViewById<TextView>(R.id.notificationTabBtn))
        }
    }

    ///========================================
    // ## Actions
    /// =======================================
    private fun didClickTab(tab: TextView) {
        // All three tabs are cleared first, so only the clicked tab ends up styled as selected.
        resetTabs()
        changeTabBtnStatus(true, tab)

        val originLocation = IntArray(2)
        tab.getLocationOnScreen(originLocation)

        // Centres the indicator under the tab using the tab's on-screen x. A tab at x 100 that is
        // 80 wide, with a 20-wide indicator, gives 100 + (80 - 20) / 2 + 2 = 132. The halving is
        // integer division, so an odd width difference drops the half pixel.
        val target = originLocation[0] * 1F + (tab.width - findViewById<ImageView>(R.id.indicatorView).width) / 2 + 2

        // 使用ObjectAnimator，它是ValueAnimator的子类
        val animator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.indicatorView), "x", findViewById<ImageView>(R.id.indicatorView).x, target)
        animator.duration = 200  // 动画时长200毫秒
        // The animator starts from the indicator's current x, so the indicator slides over from
        // the previously selected tab instead of jumping.
        animator.start()
    }

    private fun changeTabBtnStatus(isSelected: Boolean, tab: TextView) {
        if (isSelected) {
            tab.setTextColor(ContextCompat.getColor(getContext(), R.color.light_black))
            tab.typeface = Typeface.DEFAULT_BOLD
        } else {
            tab.setTextColor(ContextCompat.getColor(getContext(), R.color.v2_tab_grey))
            tab.typeface = Typeface.DEFAULT
        }
    }
}
