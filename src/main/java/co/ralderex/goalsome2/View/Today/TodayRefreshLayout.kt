/*
 * Wraps a pull-to-refresh list and an empty-state panel, showing exactly one of the two at a time.
 * configureListView must run first: it installs the adapter, a linear layout manager and the
 * refresh and load-more listeners, and several methods here assume an adapter is present. The
 * caller starts loading through autoRefresh or a pull, then reports back with finishRefresh,
 * finishLoadMore or finishLoadMoreWithNoMoreData. finishRefresh checks the adapter's row count to
 * choose between the list and the panel, which shows today's and tomorrow's date headers.
 */
package co.ralderex.goalsome2.View.Today

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.logUtils.Logs
import co.ralderex.goalsome2.R

import com.scwang.smartrefresh.header.StoreHouseHeader
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_refresh_layout_today.view.*

class TodayRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr){

    // Inflating with attachToRoot set to true puts the layout's views inside this LinearLayout,
    // where the synthetic accessors such as emptyLayout find them. A tap on the empty panel starts
    // a refresh, and that refresh first swaps the list back in.
    init {
        LayoutInflater.from(context).inflate(R.layout.view_refresh_layout_today, this, true)
        emptyLayout.setOnClickListener {
            this.autoRefresh()
        }
    }

    fun getAdapter(): RecyclerView.Adapter<*>? {
        return innerListView.adapter
    }

    // The list is made visible before the refresh starts, so the refresh header animates on a
    // shown view instead of behind the empty panel.
    fun autoRefresh() {
        showList()
        innerRefreshLayout.autoRefresh()
    }

    fun finishRefresh() {
        innerRefreshLayout.finishRefresh()
        // An adapter with zero rows brings up the empty panel. A null adapter fails the first
        // check, so the list stays shown.
        if (innerListView.adapter != null && innerListView.adapter!!.itemCount == 0) {
            showStatus()
        } else {
            showList()
            // This clears any earlier finishLoadMoreWithNoMoreData state, so load-more can fire
            // again after a refresh that returned rows.
            innerRefreshLayout.setNoMoreData(false)
        }
    }

    fun debugLog() {
        val count = itemCount()
        Logs.e("count = $count")
        if (innerListView.visibility == View.VISIBLE) {
            Logs.e("可见")
        } else {
            Logs.e("不可见")
        }
    }

    fun getLayoutManager(): RecyclerView.LayoutManager? {
        return innerListView.layoutManager
    }

    // This requires an adapter set through configureListView. With none, the non-null assertion
    // throws.
    fun itemCount():Int{
        return getAdapter()!!.itemCount
    }

    fun scrollToTop() {
        // When there are no rows, nothing is scheduled. Otherwise the smooth scroll runs 1000 ms
        // later from the list's message queue.
        val adapter = innerListView.adapter!!
        if (adapter.itemCount > 0) {
            innerListView.postDelayed({ innerListView.smoothScrollToPosition(0) }, 1000)
        }
    }

    fun addOnScrollListener(listener: RecyclerView.OnScrollListener) {
        innerListView.addOnScrollListener(listener)
    }

    private fun showStatus() {
        innerRefreshLayout.visibility = View.GONE
        emptyLayout.visibility = View.VISIBLE
        // The tomorrow header is derived by adding one day to today's zero timestamp, so both
        // labels depend on the timestamp unit that DateUtils uses.
        val todayZeroTimestamp = DateUtils.getInstance().todayGSZeroTimestamp()
        val todayString = "今天 / ${DateUtils.getInstance().formatTodoHeader(todayZeroTimestamp)}"
        // one day in seconds
        val tomorrowString = "明天 / ${DateUtils.getInstance().formatTodoHeader(todayZeroTimestamp + 86400)}"
        configureTitleLabel(todayString, todayTitleLabel)
        configureTitleLabel(tomorrowString, tomorrowTitleLabel)
    }

    // The spans start at index 3. In "今天 / X" the characters 今, 天 and the space (indices 0 to 2)
    // keep the label's own style, and everything from "/" to the end gets 13dp text plus the
    // typeface span.
    private fun configureTitleLabel(s: String, label: TextView) {
        val spannableString = SpannableString(s)
        spannableString.setSpan(AbsoluteSizeSpan(13, true), 3, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(TypefaceSpan("pingfang_sc.ttf"), 3, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        label.text = spannableString
    }

    private fun showList() {
        emptyLayout.visibility = View.GONE
        innerRefreshLayout.visibility = View.VISIBLE
    }

    fun finishLoadMore() {
        innerRefreshLayout.finishLoadMore()
    }

    fun finishLoadMoreWithNoMoreData() {
        innerRefreshLayout.finishLoadMoreWithNoMoreData()
    }

    fun removeAdapter() {
        innerListView.adapter = null
    }

    fun configureListView(adapter: RecyclerView.Adapter<*>?, refreshListener: OnRefreshListener?, loadmoreListener: OnLoadMoreListener?) {
        // Each listener is optional. Passing null turns that gesture off instead of leaving a
        // header or footer with no handler, and a non-null refresh listener gets the
        // StoreHouseHeader drawn in dark_blue.
        innerRefreshLayout.setPrimaryColorsId(android.R.color.transparent)
        if (refreshListener != null) {
            innerRefreshLayout.setRefreshHeader(StoreHouseHeader(context).initWithString("GOALSOME")
                    .setTextColor(ContextCompat.getColor(context, R.color.dark_blue)))
            innerRefreshLayout.setOnRefreshListener(refreshListener)
        } else {
            innerRefreshLayout.setEnableRefresh(false)
        }
        if (loadmoreListener != null) {
            innerRefreshLayout.setRefreshFooter(ClassicsFooter(context))
            innerRefreshLayout.setOnLoadMoreListener(loadmoreListener)
        } else {
            innerRefreshLayout.setEnableLoadMore(false)
        }
        innerListView.layoutManager = LinearLayoutManager(context)
        innerListView.adapter = adapter
        // DefaultItemAnimator extends SimpleItemAnimator, which the cast on the next statement
        // relies on. Turning off change animations makes notifyItemChanged rebind a row in place
        // instead of cross-fading it.
        innerListView.itemAnimator = DefaultItemAnimator()
        (innerListView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    fun performClick(position: Int) {
        if (getAdapter()!!.itemCount > position) {
            // The row is looked up by adapter position, so scrolling does not shift it; a row not
            // laid out at the moment is not clicked.
            innerListView.findViewHolderForAdapterPosition(position)?.itemView?.performClick()
        }
    }

    // This follows the same lookup as performClick: the position must be below the row count, and
    // a row that is not laid out is skipped.
    fun performLongClick(position: Int) {
        if (getAdapter()!!.itemCount > position) {
            innerListView.findViewHolderForAdapterPosition(position)?.itemView?.performLongClick()
        }
    }
}
