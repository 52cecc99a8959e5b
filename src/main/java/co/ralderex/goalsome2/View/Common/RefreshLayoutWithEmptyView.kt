/*
 * Shows either a SmartRefreshLayout that wraps a RecyclerView or a status text, both inflated from
 * one layout, and keeps just one of them visible. configureListView sets the adapter, the layout
 * manager and the optional refresh and load-more listeners. When loading ends, the caller reports
 * back through finishRefresh or one of the finishLoadMore calls. finishRefresh uses the adapter's
 * item count to pick which view to show, and tapping the status text starts autoRefresh again.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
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
import co.ralderex.goalsome2.R
import com.scwang.smartrefresh.header.StoreHouseHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.view_refresh_layout_with_empty.view.*

class RefreshLayoutWithEmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {

    // Read live from the inner list, so it is null until configureListView sets an adapter and
    // again after removeAdapter.
    val adapter: RecyclerView.Adapter<*>?
        get() = innerListView.adapter

    // Set by the first lazyLoaded call and never cleared, so only that call shows the status text.
    private var isLazyloaded: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_refresh_layout_with_empty, this)

        // After an empty result the status text is showing; tapping it switches back to the list
        // and pulls a refresh.
        statusView.setOnClickListener {
            autoRefresh()
        }
    }

    fun setStatus(text: String) {
        statusView.text = text
    }

    fun setCustomBackgroundColor(color: Int) {
        innerRefreshLayout.setBackgroundColor(color)
        innerListView.setBackgroundColor(color)
    }

    fun autoRefresh() {
        // The refresh header lives inside innerRefreshLayout, which is GONE while the status text
        // shows, so it must be made visible before the refresh starts.
        showList()
        innerRefreshLayout.autoRefresh()
    }

    fun reloadData() {
        this.adapter?.notifyDataSetChanged()
    }

    fun reloadRow(position: Int) {
        if (this.adapter == null) return
        val adapter = this.adapter!!
        // Out-of-range rows are skipped: with 3 items, reloadRow(3) does nothing.
        if (position < adapter.itemCount) {
            this.adapter?.notifyItemChanged(position)
        }
    }

    fun move(fromPosition: Int, toPosition: Int) {
        // Positions are passed to the adapter unchecked.
        this.adapter?.notifyItemMoved(fromPosition, toPosition)
    }

    fun finishRefresh() {
        innerRefreshLayout.finishRefresh()

        val adapter = innerListView.adapter
        // A null adapter counts as non-empty and keeps the list; only an adapter reporting zero
        // items shows the status text.
        if (adapter != null && adapter.itemCount == 0) {
            showStatus()
        } else {
            showList()

            // Clears the flag set by finishLoadMoreWithNoMoreData, so load-more can fire again
            // after a successful refresh.
            innerRefreshLayout.setNoMoreData(false)
        }
    }

    // The first call shows msg, then posts showList to the view's queue, so the status text lasts
    // only until that runnable runs; later calls show the list at once.
    fun lazyLoaded(msg: String = "加载中...") {
        if (!isLazyloaded) {
            isLazyloaded = true
            setStatus(msg)
            showStatus()
        } else {
            showList()
            return
        }
        post {
            showList()
        }
    }

    fun itemCount() = this.adapter!!.itemCount

    // 回到顶部
    fun scrollToTop() {
        if (innerListView.adapter!!.itemCount > 0) {
            // The scroll starts 1000 ms later; an empty list is not scrolled.
            innerListView.postDelayed({
                innerListView.smoothScrollToPosition(0)
            }, 1000)
        }
    }

    fun addOnScrollListener(listener: RecyclerView.OnScrollListener) {
        innerListView.addOnScrollListener(listener)
    }

    private fun showStatus() {
        innerRefreshLayout.visibility = View.GONE
        statusView.visibility = View.VISIBLE
    }

    private fun showList() {
        statusView.visibility = View.GONE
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

    fun setInitialItemPrefetchCount(count: Int) {
        // Applied only when the layout manager is a LinearLayoutManager; before configureListView
        // there is none and nothing happens.
        innerListView.layoutManager?.run {
            if (this is LinearLayoutManager) this.initialPrefetchItemCount = count
        }
    }

    // configureListView installs a new LinearLayoutManager, so prefetch settings must come after
    // it. It turns off change animations, so notifyItemChanged from reloadRow rebinds the row in
    // place without a cross-fade.
    fun configureListView(
        adapter: RecyclerView.Adapter<*>?,
        refreshListener: OnRefreshListener?,
        loadmoreListener: OnLoadMoreListener?
    ) {
        innerRefreshLayout.setPrimaryColorsId(android.R.color.transparent)

        // A null listener disables pull-to-refresh instead of leaving it without a handler; the
        // same holds for load-more below.
        if (refreshListener != null) {
            innerRefreshLayout.let {
                it.setRefreshHeader(StoreHouseHeader(context).initWithString("GOALSOME").setTextColor(
                    ContextCompat.getColor(context, R.color.dark_blue)
                ))
                it.setOnRefreshListener(refreshListener)
            }
        } else innerRefreshLayout.setEnableRefresh(false)

        if (loadmoreListener != null) {
            innerRefreshLayout.let {
                it.setRefreshFooter(ClassicsFooter(context))
                it.setOnLoadMoreListener(loadmoreListener)
            }
        } else innerRefreshLayout.setEnableLoadMore(false)

        innerListView.layoutManager = LinearLayoutManager(context)
        innerListView.adapter = adapter
        // 处理动画
        innerListView.itemAnimator = DefaultItemAnimator()
        (innerListView.itemAnimator as SimpleItemAnimator)
            .supportsChangeAnimations = false
    }

    fun performClick(position: Int) {
        // The row is looked up by adapter position; a row not laid out at the moment is not
        // clicked.
        if (this.adapter!!.itemCount > position) {
            innerListView.findViewHolderForAdapterPosition(position)?.itemView?.performClick()
        }
    }

    fun performLongClick(position: Int) {
        // As with performClick, only rows below the item count that are laid out right now receive
        // the long click.
        if (this.adapter!!.itemCount > position) {
            innerListView.findViewHolderForAdapterPosition(position)?.itemView?.performLongClick()
        }
    }
}
