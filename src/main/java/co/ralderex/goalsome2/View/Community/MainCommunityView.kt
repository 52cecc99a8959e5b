/*
 * Hosts the community pager and its tab bar and keeps them in step. A tab click moves the pager,
 * and a page change highlights the matching tab and tells the adapter which page is now visible.
 * init inflates the layout and wires the adapter and listeners in initView. Only after that does
 * initData pre-create page 0, which needs the adapter to be set already. onFirstTimeVisible
 * performs the first selection once.
 */
package co.ralderex.goalsome2.View.Community

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.CustomTabView

import com.tmall.ultraviewpager.UltraViewPager

class MainCommunityView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CustomTabView.CustomTabListener, ViewPager.OnPageChangeListener {

    private lateinit var adapter: MainCommunityAdapter
    /**
     * Set by onFirstTimeVisible, so its selection runs only on the first call.
     */
    private var isFirstVisible = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_main_community, this)

        initView()
        initData()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    /**
     * Handles swipes as well as tab clicks, so the tab highlight always follows the page actually
     * shown.
     */
    override fun onPageSelected(position: Int) {
        findViewById<CustomTabView>(R.id.communityTab).selectedTab(position)
        adapter.pageDidSelected(position)
    }

    override fun onTabClicked(tabIndex: Int) {
        // Passing true asks the pager to scroll to the page rather than jump.
        findViewById<UltraViewPager>(R.id.communityViewPager).setCurrentItem(tabIndex, true)
    }

    /// ======================================
    //  public methods
    /// ======================================
    fun onFirstTimeVisible() {
        if(!isFirstVisible) {
            findViewById<CustomTabView>(R.id.communityTab).selectedTab(0, false)
            // Page 0 was already created in initData, so the tweet page's viewDidVisible is
            // reached before any swipe.
            adapter.pageDidSelected(0)

            isFirstVisible = true
        }
    }

    /// ========================================
    //  Private Methods
    /// ========================================
    private fun initData() {
        // 预先创建第一个Page
        findViewById<UltraViewPager>(R.id.communityViewPager).getAdapter()
            .instantiateItem(findViewById<UltraViewPager>(R.id.communityViewPager).getViewPager(), 0)
    }

    private fun initView() {
        // The adapter must exist before it is used below, and before onPageSelected or initData
        // can reach it.
        adapter = MainCommunityAdapter()

        // Init Tab
        findViewById<CustomTabView>(R.id.communityTab).configure(adapter.TABS)
        findViewById<CustomTabView>(R.id.communityTab).onCustomTabListener = this

        // Init ViewPager
        findViewById<UltraViewPager>(R.id.communityViewPager).setOnPageChangeListener(this)
        findViewById<UltraViewPager>(R.id.communityViewPager).setAdapter(adapter)
    }
}
