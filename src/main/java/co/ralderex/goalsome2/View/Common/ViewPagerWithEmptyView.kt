/*
 * Wraps a ViewPager and a hint text view in one layout and shows one of the two at a time.
 * Adapter, page and listener calls pass straight through to the inner pager. lazyLoaded decides
 * when the pager replaces the hint.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import co.ralderex.goalsome2.R
import kotlinx.android.synthetic.main.view_pager_with_empty.view.*

class ViewPagerWithEmptyView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    // This is set on the first lazyLoaded call and never cleared, so only that call shows the
    // hint.
    private var isLazyloaded = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_pager_with_empty, this)
    }


    fun lazyLoaded(msg: String = "加载中...") {
        if (!isLazyloaded) {
            isLazyloaded = true
            setStatus(msg)
            showStatus()

            // on first load, show the hint now and the pager on the next loop
            post { showPager() }
        }
        else {
            showPager()
        }
    }

    // This only changes the text. The hint stays hidden unless showStatus runs, and only the first
    // lazyLoaded call runs it.
    fun setStatus(text: String) {
        hintView.text = text
    }

    fun setAdapter(adapter : PagerAdapter?) {
        innerViewPager.adapter = adapter
    }

    fun getAdapter() : PagerAdapter? {
        return innerViewPager.adapter
    }

    private fun showStatus() {
        innerViewPager.visibility = View.GONE
        hintView.visibility = View.VISIBLE
    }

    private fun showPager() {
        hintView.visibility = View.GONE
        innerViewPager.visibility = View.VISIBLE
    }


    fun setOnPageChangeListener(listener : ViewPager.OnPageChangeListener) {
        innerViewPager.setOnPageChangeListener(listener)
    }

    fun setCurrentItem(item: Int) {
        innerViewPager.currentItem = item
    }

    // With smoothScroll false the pager jumps straight to the page; the one-argument overload
    // leaves that choice to ViewPager.
    fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        innerViewPager.setCurrentItem(item, smoothScroll)
    }
}
