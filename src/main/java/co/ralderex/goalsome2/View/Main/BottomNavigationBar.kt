/*
 * A custom bottom bar with four tab layouts (today, progress, community, mine), each tagged with
 * its NAVIGATION_TAG, plus red count badges on the progress and mine tabs. A touch listener
 * highlights a tab as soon as it is pressed and reverts an unselected tab if the finger lifts
 * outside it. The click handler then deselects the other tabs, marks the tapped one selected and
 * highlighted, and reports its tag to onNavigationSelectedListener. switchTab drives the same
 * click path in code through performClick. Because the listener is lateinit, it must be assigned
 * before any tab is clicked or switched.
 */
package co.ralderex.goalsome2.View.Main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.R
import kotlinx.android.synthetic.main.view_navigation_bottom.view.*
import q.rorbin.badgeview.QBadgeView

class BottomNavigationBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Read on every tab click, including clicks from switchTab. Clicking before this is assigned
     * throws UninitializedPropertyAccessException.
     */
    lateinit var onNavigationSelectedListener : OnNavigationSelectedListener

    private val progressBadgeView = QBadgeView(context)
    private val mineBadgeView = QBadgeView(context)

    init{
        // Inflating with this view as the root attaches the tab layouts as children, so the
        // synthetic ids used below resolve only after this call.
        LayoutInflater.from(context).inflate(R.layout.view_navigation_bottom, this)

        // today tab
        todayLayout.tag = NAVIGATION_TAG.TODAY
        // Each call builds a fresh listener. It reads the tab from the touched view, so the same
        // code serves all four tabs.
        todayLayout.setOnTouchListener(getOnTouchListener())
        todayLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                didClickTab(view)
                onNavigationSelectedListener.onNavigationItemSelected(NAVIGATION_TAG.TODAY)
            }
        })

        // progress tab
        progressLayout.tag = NAVIGATION_TAG.PROGRESS
        progressLayout.setOnTouchListener(getOnTouchListener())
        progressLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                didClickTab(view)
                onNavigationSelectedListener.onNavigationItemSelected(NAVIGATION_TAG.PROGRESS)
            }
        })

        // community tab
        communityLayout.tag = NAVIGATION_TAG.COMMUNITY
        communityLayout.setOnTouchListener(getOnTouchListener())
        communityLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                didClickTab(view)
                onNavigationSelectedListener.onNavigationItemSelected(NAVIGATION_TAG.COMMUNITY)
            }
        })

        // mine tab
        mineLayout.tag = NAVIGATION_TAG.MINE
        mineLayout.setOnTouchListener(getOnTouchListener())
        mineLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                didClickTab(view)
                onNavigationSelectedListener.onNavigationItemSelected(NAVIGATION_TAG.MINE)
            }
        })

        // bind badge views
        progressBadgeView.bindTarget(progressBadgeContainer)
                .setShowShadow(false)
                .setBadgeBackgroundColor(ContextCompat.getColor(context, R.color.red))
                .setBadgeTextSize(8f, true)
        // Uses the same style as the progress badge, plus a vertical gravity offset of 3.
        mineBadgeView.bindTarget(mineBadgeContainer)
                .setShowShadow(false)
                .setBadgeBackgroundColor(ContextCompat.getColor(context, R.color.red))
                .setBadgeTextSize(8f, true)
                .setGravityOffset(0f, 3f, true)
    }

    /**
     * Counts above 99 are clamped, e.g. 150 displays as 99. Zero and negative values are passed
     * through to the badge view unchanged.
     */
    fun configureProgressBadge(badgeNumber: Int) {
        if (badgeNumber > 99) {
            progressBadgeView.setBadgeNumber(99)
        } else {
            progressBadgeView.setBadgeNumber(badgeNumber)
        }
    }

    /**
     * Same clamping rule as configureProgressBadge, applied to the mine badge.
     */
    fun configureMineBadge(badgeNumber: Int) {
        if (badgeNumber > 99) {
            mineBadgeView.setBadgeNumber(99)
        } else {
            mineBadgeView.setBadgeNumber(badgeNumber)
        }
    }

    private fun getOnTouchListener(): OnTouchListener {
        return object: OnTouchListener{
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // The cast assumes this listener is only attached to the LinearLayout tabs.
                val tab = view as LinearLayout
                // The press highlights the tab at once, before any click fires, as visual
                // feedback.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    changeTabBtnStatus(true, tab)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    // If the finger lifts outside the tab, an unselected tab is dimmed again.
                    // Returning true consumes the up event, so no click fires and the selection
                    // does not change.
                    if (!BasicUiUtils.isInsideView(event.rawX, event.rawY, tab)) {
                        if (!tab.isSelected) {
                            changeTabBtnStatus(false, tab)
                        }
                        return true
                    }
                }
                // Other events, and an up event inside the tab, return false so default handling
                // goes on and the click listener can run.
                return false
            }
        }
    }

    /**
     * Any tag not matched by the first three branches falls through to the mine tab. performClick
     * runs the click listener, so the selection update and the callback both happen.
     */
    fun switchTab(tabTag: NAVIGATION_TAG) {
        if (tabTag == NAVIGATION_TAG.TODAY) {
            todayLayout.performClick()
        } else if (tabTag == NAVIGATION_TAG.COMMUNITY) {
            communityLayout.performClick()
        } else if (tabTag == NAVIGATION_TAG.PROGRESS) {
            progressLayout.performClick()
        } else {
            mineLayout.performClick()
        }
    }

    /**
     * The other tabs are reset first, then the tapped tab is marked selected and given its
     * highlighted icon and label color.
     */
    private fun didClickTab(tabLayout: View) {
        resetTabs(tabLayout)
        tabLayout.isSelected = true
        changeTabBtnStatus(true, tabLayout as LinearLayout)
    }

    /**
     * Tags are compared so the passed tab keeps its state. For example, tapping progress deselects
     * and dims today, community and mine.
     */
    private fun resetTabs(tabLayout: View) {
        if (tabLayout.tag != NAVIGATION_TAG.TODAY) {
            changeTabBtnStatus(false, todayLayout)
            todayLayout.isSelected = false
        }
        if (tabLayout.tag != NAVIGATION_TAG.COMMUNITY) {
            changeTabBtnStatus(false, communityLayout)
            communityLayout.isSelected = false
        }
        if (tabLayout.tag != NAVIGATION_TAG.PROGRESS) {
            changeTabBtnStatus(false, progressLayout)
            progressLayout.isSelected = false
        }
        if (tabLayout.tag != NAVIGATION_TAG.MINE) {
            changeTabBtnStatus(false, mineLayout)
            mineLayout.isSelected = false
        }
    }

    /**
     * Two layouts are supported. The tab's first child is either a LinearLayout holding the icon
     * at index 0 and the label at index 1, or a ViewGroup wrapping such a LinearLayout. Any other
     * structure makes the casts throw.
     */
    private fun changeTabBtnStatus(isSelected: Boolean, tabLayout: LinearLayout) {
        var btn : ImageButton? = null
        var label : TextView? = null

        val tabChild : View? = tabLayout.getChildAt(0)
        if (tabChild is LinearLayout) {
            btn = tabChild.getChildAt(0) as ImageButton
            label = tabChild.getChildAt(1) as TextView
        } else {
            val iconLabelLayout = (tabChild as ViewGroup).getChildAt(0)
            btn = (iconLabelLayout as LinearLayout).getChildAt(0) as ImageButton
            label = iconLabelLayout.getChildAt(1) as TextView
        }

        var active: Int? = null
        var deactive: Int? = null
        // Tabs are matched by identity. Any layout other than the first three gets the mine icons.
        if (tabLayout == todayLayout) {
            active = R.drawable.ic_today_selected
            deactive = R.drawable.ic_today

        } else if (tabLayout == communityLayout) {
            active = R.drawable.ic_community_selected
            deactive = R.drawable.ic_community

        } else if (tabLayout == progressLayout) {
            active = R.drawable.ic_analyze_selected
            deactive = R.drawable.ic_analyze

        } else {
            active = R.drawable.ic_mine_selected
            deactive = R.drawable.ic_mine
        }

        // Selected tabs use the selected icon with red text; unselected tabs use the plain icon
        // with default_blue text.
        if (isSelected) {
            btn!!.setImageResource(active)
            label!!.setTextColor(ContextCompat.getColor(context, R.color.red))
        } else {
            btn!!.setImageResource(deactive)
            label!!.setTextColor(ContextCompat.getColor(context, R.color.default_blue))
        }
    }

    interface OnNavigationSelectedListener {
        fun onNavigationItemSelected(tag: NAVIGATION_TAG)
    }

    /**
     * These values are stored as each tab's view tag and reported to the listener.
     */
    enum class NAVIGATION_TAG {
        TODAY, PROGRESS, COMMUNITY, MINE
    }
}
