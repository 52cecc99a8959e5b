/*
 * Shows a refreshable, paged list of discussion posts, filtered by the partition held in
 * DiscussService and ordered by latest or hottest. Pull-to-refresh and load-more both go through
 * loadData, which calls the discuss API and either replaces or extends the DiscussAdapter's list.
 * A partition picked from the menu, or a DiscussMessageEvent, relabels the partition button and
 * reloads, or removes a deleted post. Nothing loads until viewDidVisible is first called, and
 * events are received only while the view is attached to a window.
 */
package co.ralderex.goalsome2.View.Discuss

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.DiscussMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Service.DiscussService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem

import kotlinx.android.synthetic.main.view_community_discuss.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunityDiscussView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr), OnRefreshListener, OnLoadMoreListener, OnMenuItemClickListener<PowerMenuItem> {
    /**
     * Page index of the last successful load: refresh asks for 0, and load-more asks for this plus
     * one, so after pages 0 and 1 succeed the next load-more requests 2.
     */
    private var hotestIndex = 0
    /**
     * Chooses the order flag sent to the API and which order button is drawn highlighted.
     */
    private var isHottest = false
    /**
     * Ensures the automatic first refresh happens only on the first call to viewDidVisible.
     */
    private var isInited = false
    /**
     * Assigned in openPartitionMenu, so onItemClick, which only that menu triggers, always finds
     * it set.
     */
    private lateinit var partitionMenu: PowerMenu

    init {
        LayoutInflater.from(context).inflate(R.layout.view_community_discuss, this)
        this.initView()
        this.initEvent()
    }

    private fun initView() {
        this.initListView()
        this.configureOrderBtn()
    }

    /**
     * autoRefresh starts the refresh animation, which calls onRefresh and so loadData(true).
     */
    fun viewDidVisible() {
        if (!this.isInited) {
            this.listView.autoRefresh()
            this.isInited = true
        }
    }

    private fun initEvent() {
        this.createButton.setOnClickListener { PageHelper.openDiscussCreate(context, DiscussService.currentPartition) }
        this.partitionButton.setOnClickListener { this.openPartitionMenu() }
        this.latestBtn.setOnClickListener {
            this.isHottest = false
            this.configureOrderBtn()
            this.listView.autoRefresh()
        }
        this.hottestBtn.setOnClickListener {
            // Resets the page index before the reload, though a successful refresh also sets it
            // back to 0.
            this.hotestIndex = 0
            this.isHottest = true
            this.configureOrderBtn()
            this.listView.autoRefresh()
        }
        // Fade the create button out while the list scrolls, back in when it stops
        this.listView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ObjectAnimator.ofFloat(createButton, "alpha", createButton.alpha, 1F).setDuration(600).start()
                } else {
                    ObjectAnimator.ofFloat(createButton, "alpha", createButton.alpha, 0F).setDuration(300).start()
                }
            }
        })
    }

    /**
     * DiscussService handles the chosen item first, so configurePartition and the reload read the
     * partition it leaves in currentPartition.
     */
    override fun onItemClick(position: Int, item: PowerMenuItem?) {
        DiscussService.onPartitionItemClick(context, position, item)
        this.partitionMenu.dismiss()
        this.configurePartition()
        this.listView.autoRefresh()
    }

    private fun configurePartition() {
        // A null partition means no filter: the label falls back to the fixed text and the API
        // receives a null cloudId.
        if (DiscussService.currentPartition != null) {
            this.partitionButton.text = "${DiscussService.currentPartition!!.name}"
        } else {
            this.partitionButton.text = "所有分区"
        }
    }

    private fun configureOrderBtn() {
        if (this.isHottest) {
            this.hottestBtn.setTextColor(ContextCompat.getColor(context, R.color.dark_blue))
            this.latestBtn.setTextColor(ContextCompat.getColor(context, R.color.light_grey))
        } else {
            this.latestBtn.setTextColor(ContextCompat.getColor(context, R.color.dark_blue))
            this.hottestBtn.setTextColor(ContextCompat.getColor(context, R.color.light_grey))
        }
    }

    /**
     * Both listeners are registered on listView through configureListView in initListView.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        this.loadData(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        this.loadData(true)
    }

    // Private //
    private fun openPartitionMenu() {
        // Rebuilt on every open so it lists whatever powerMenuItemList holds at that moment.
        this.partitionMenu = UIHelper.getPowerMenu(context, false)
                .addItemList(DiscussService.powerMenuItemList)
                .setOnMenuItemClickListener(this).build()
        partitionMenu.showAsDropDown(this.partitionButton)
    }

    private fun loadData(isRefresh: Boolean) {
        // On refresh the time stays 0.0, and on load-more it becomes the createdAt of the last
        // shown post, so the next page starts after it.
        var refreshTime = 0.0
        var index = 0

        if (isRefresh) {
            index = 0
        } else {
            val list = (this.listView.adapter as DiscussAdapter).discussList
            if (list != null && list.size > 0) {
                // Throws if the last post has no createdAt.
                refreshTime = list.last().createdAt!!
            }
            index = this.hotestIndex + 1
        }

        ApiClient.discussApiServices
            .all(refreshTime, DiscussService.currentPartition?.cloudId, this.isHottest, index)
            .enqueue(object: Callback<ApiResult> {
                // Every failed or rejected response still ends the matching refresh or load-more,
                // so the list does not stay in its loading state.
                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    if (isRefresh) {
                        listView.finishRefresh()
                    } else {
                        listView.finishLoadMore()
                    }
                }

                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                    val result = response?.body()
                    if (result != null && result.isOk) {
                        // Advanced only on success, so a failed load-more asks for the same page
                        // again.
                        hotestIndex = index
                        val adapter = listView.adapter as DiscussAdapter
                        // Guarantees a list exists for the load-more branch, which appends to it
                        // with !!.
                        if (adapter.discussList == null) {
                            adapter.discussList = arrayListOf()
                        }

                        if (isRefresh) {
                            // A refresh replaces the whole list and redraws it, so earlier pages
                            // are dropped.
                            adapter.discussList = JSON.parseArray(result.data, Discuss::class.java) as? ArrayList<Discuss>
                            adapter.notifyDataSetChanged()
                            listView.finishRefresh()
                        } else {
                            val list = JSON.parseArray(result.data, Discuss::class.java) as ArrayList<Discuss>
                            // An empty page marks the end of the data; otherwise, with 20 shown
                            // and 10 received, rows 20 to 29 are announced as inserted.
                            if (list.size > 0) {
                                val oldSize = adapter.discussList!!.size
                                adapter.discussList!!.addAll(list)
                                adapter.notifyItemRangeInserted(oldSize, list.size)
                                listView.finishLoadMore()
                            } else {
                                listView.finishLoadMoreWithNoMoreData()
                            }
                        }
                    } else {
                        if (isRefresh) {
                            listView.finishRefresh()
                        } else {
                            listView.finishLoadMore()
                        }
                    }
                }
            })
    }

    private fun initListView() {
        this.listView.setStatus("我在一个大家都没话说的地方")
        this.listView.configureListView(DiscussAdapter(context), this, this)
    }

    /**
     * Ids of zero or less are ignored; otherwise the first post whose cloudId matches is removed
     * and its row position announced.
     */
    private fun deleteFromList(discussId: Long) {
        if (discussId > 0) {
            val adapter = this.listView.adapter as DiscussAdapter
            if (BasicUtils.judgeNotNull(adapter.discussList)) {
                var count = 0
                for (discuss in adapter.discussList!!) {
                    if (discuss.cloudId != null && discuss.cloudId == discussId) {
                        adapter.discussList!!.removeAt(count)
                        adapter.notifyItemRemoved(count)
                        // Stopping right after removeAt is required, since continuing the for loop
                        // over the changed ArrayList would throw ConcurrentModificationException.
                        break
                    }
                    count += 1
                }
            }
        }
    }

    // EventBus //
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering here and unregistering on detach keeps events flowing only while the view is
        // in a window.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the handler can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DiscussMessageEvent) {
        // Only one branch runs: a partition update takes precedence, shouldReloadDiscuss reloads
        // without the refresh animation, and a deletion is handled only when neither flag is set.
        if (event.isPartitionUpdated) {
            this.configurePartition()
            this.listView.autoRefresh()
        } else if (event.shouldReloadDiscuss) {
            this.configurePartition()
            this.loadData(true)
        } else if (event.deletedDiscussId > 0) {
            this.deleteFromList(event.deletedDiscussId)
        }
    }
}
