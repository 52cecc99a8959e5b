/*
 * Shows either a RecyclerView or a status text, both inflated from one layout resource.
 * configureListView sets a vertical linear layout manager and the adapter. lazyLoaded shows the
 * status once before revealing the list. notifyDataSetChanged picks the list or the status from
 * the adapter's item count and then refreshes the adapter.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.R

class RecyclerViewWithEmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set on the first lazyLoaded call; every later call shows the list straight away.
     */
    private var isLazyloaded = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_recyclerview_with_empty, this)
        findViewById<TextView>(R.id.statusView).setOnClickListener {
            // 空方法，消除遮罩连穿时间。
        }
    }

    fun getAdapter(): RecyclerView.Adapter<*>? {
        return findViewById<RecyclerView>(R.id.innerListView).adapter
    }

    fun lazyLoaded(msg: String = "加载中...") {
        if (!isLazyloaded) {
            isLazyloaded = true
            setStatus(msg)
            showStatus()
            // Posting defers showing the list to the view's message queue, so the status text is
            // shown first.
            post {
                showList()
            }
        } else {
            showList()
        }
    }

    fun setStatus(text: String) {
        findViewById<TextView>(R.id.statusView).apply {
            this.text = text
        }
    }

    private fun showStatus() {
        findViewById<RecyclerView>(R.id.innerListView).apply {
            visibility = View.GONE
        }
        findViewById<TextView>(R.id.statusView).apply {
            visibility = View.VISIBLE
        }
    }

    private fun showList() {
        findViewById<TextView>(R.id.statusView).apply {
            visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.innerListView).apply {
            visibility = View.VISIBLE
        }
    }

    fun configureListView(adapter: RecyclerView.Adapter<*>?) {
        findViewById<RecyclerView>(R.id.innerListView).apply {
            layoutManager = LinearLayoutManager(this@RecyclerViewWithEmptyView.context)
            this.adapter = adapter
            // DefaultItemAnimator is a SimpleItemAnimator, so the cast below holds; with change
            // animations off, an item updated in place is redrawn without a cross-fade.
            itemAnimator = DefaultItemAnimator()
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
    }

    fun notifyDataSetChanged() {
        // Needs an adapter set through configureListView first. With zero items, the status text
        // replaces the list and keeps whatever text setStatus last set.
        if (findViewById<RecyclerView>(R.id.innerListView).adapter!!.itemCount == 0) {
            // 加载为空。
            showStatus()
        } else {
            showList()
        }
        // An empty list is refreshed too, so the list holds no stale rows once it shows again.
        getAdapter()?.notifyDataSetChanged()
    }
}
