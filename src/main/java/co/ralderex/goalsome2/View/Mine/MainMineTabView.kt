/*
 * MainMineTabView is a two-tab selector, PROJECT and BAO, inflated from a layout. It shows the
 * selected tab in bold and slides an indicator view under it. switchTab simulates a click, so the
 * click listener restyles the tabs and notifies onMainMineTabSelectedListener. switchTabStatusOnly
 * only restyles the tabs and records currentTab, without notifying. The listener is lateinit, so
 * it must be assigned before any tab is clicked or switchTab is called.
 */
package co.ralderex.goalsome2.View.Mine

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import co.ralderex.goalsome2.R

class MainMineTabView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_main_mine_tab, this)
        initView()
        initEvent()
    }

    enum class TAB_TAG { PROJECT, BAO }

    // MARK: - Public Property
    lateinit var onMainMineTabSelectedListener: OnMainMineTabSelectedListener

    // MARK: - Public Method
    fun switchTab(tabTag: TAB_TAG) {
        // Any tag other than BAO selects PROJECT.
        if (tabTag == TAB_TAG.BAO) {
            // performClick runs the listener set in initEvent, so restyling and the listener
            // callback both happen here.
            findViewById<TextView>(R.id.tabBao).performClick()
        } else {
            findViewById<TextView>(R.id.tabProject).performClick()
        }
    }

    fun switchTabStatusOnly(tabTag: TAB_TAG) {
        // Only this method writes currentTab; selections made through switchTab or direct clicks
        // leave it unchanged.
        currentTab = tabTag
        // Unlike switchTab, the fallback here is BAO for any tag other than PROJECT, and no
        // listener is notified.
        if (tabTag == TAB_TAG.PROJECT) {
            didClickTab(findViewById<TextView>(R.id.tabProject))
        } else {
            didClickTab(findViewById<TextView>(R.id.tabBao))
        }
    }

    // MARK: - Private Method
    private fun initView() {

    }

    private fun initEvent() {
        findViewById<TextView>(R.id.tabProject).setOnClickListener {
            didClickTab(findViewById<TextView>(R.id.tabProject))
            // The tab is restyled before the listener is notified.
            onMainMineTabSelectedListener.onMainMineTabSelected(TAB_TAG.PROJECT)
        }
        findViewById<TextView>(R.id.tabBao).setOnClickListener {
            didClickTab(findViewById<TextView>(R.id.tabBao))
            onMainMineTabSelectedListener.onMainMineTabSelected(TAB_TAG.BAO)
        }
    }

    private var currentTab = TAB_TAG.PROJECT
    private fun resetTabs() {
        val tabProject = findViewById<TextView>(R.id.tabProject)
        changeTabBtnStatus(false, tabProject)
        val tabBao = findViewById<TextView>(R.id.tabBao)
        changeTabBtnStatus(false, tabBao)
    }

    private fun didClickTab(tab: TextView) {
        // Both tabs go back to normal weight first, so exactly one tab ends up bold.
        resetTabs()
        changeTabBtnStatus(true, tab)
        // The indicator's left and right edges animate separately but together over 200 ms to the
        // tab's edges. For example, an indicator at 0..100 moving to a tab at 120..220 ends at
        // 120..220.
        ObjectAnimator.ofInt(findViewById<View>(R.id.indicatorView), "left", findViewById<View>(R.id.indicatorView).left, tab.left).setDuration(200).start()
        ObjectAnimator.ofInt(findViewById<View>(R.id.indicatorView), "right", findViewById<View>(R.id.indicatorView).right, tab.right).setDuration(200).start()
    }

    private fun changeTabBtnStatus(isSelected: Boolean, tab: TextView) {
        if (isSelected) {
            tab.typeface = Typeface.DEFAULT_BOLD
        } else {
            tab.typeface = Typeface.DEFAULT
        }
    }

    // MARK - Interface
    interface OnMainMineTabSelectedListener {

        fun onMainMineTabSelected(tab: TAB_TAG)

    }

}
