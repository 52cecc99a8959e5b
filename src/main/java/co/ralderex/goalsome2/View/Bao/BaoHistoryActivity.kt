/*
 * Shows a paged Bao history list inside a pull-to-refresh layout. Refresh loads page 0 and
 * replaces the items, while load-more asks for the page after currentIndex and appends it.
 * currentIndex only moves forward when a page actually returns items, so a failed or empty load
 * asks for the same page next time. Loading starts with autoRefresh in onCreate.
 */
package co.ralderex.goalsome2.View.Bao

import android.os.Bundle

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.BaoHistoryItem
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.activity_bao_history.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BaoHistoryActivity : BaseActivity(), OnRefreshListener, OnLoadMoreListener {

    /**
     * Index of the last page that loaded with data.
     */
    private var currentIndex = 0

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        // After pages 0 and 1 have loaded, currentIndex is 1, so the next load-more asks for page
        // 2.
        val page: Int = if (isRefresh) 0 else currentIndex + 1
        ApiClient.baoApiServices.history(page).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, error: Throwable) {
                UIHelper.showError(this@BaoHistoryActivity, error.toString())
                if (isRefresh) listView.finishRefresh() else listView.finishLoadMore()
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                val adapter = listView.adapter as BaoHistoryAdapter
                if (result != null && result.isOk) {
                    if (isRefresh) {
                        // If the parsed list is not an ArrayList, the as? cast sets itemList to
                        // null.
                        adapter.itemList = JSON.parseArray(result.data, BaoHistoryItem::class.java) as? ArrayList<BaoHistoryItem>
                        currentIndex = 0
                        adapter.notifyDataSetChanged()
                        listView.finishRefresh()
                    } else {
                        val dataList = JSON.parseArray(result.data, BaoHistoryItem::class.java) as ArrayList<BaoHistoryItem>
                        if (dataList.size > 0) {
                            val positionStart = adapter.itemList!!.size
                            adapter.itemList!!.addAll(dataList)
                            // The page is recorded only after its items are added, so a failed
                            // request never skips a page.
                            currentIndex = page
                            adapter.notifyItemRangeInserted(positionStart, dataList.size)
                            listView.finishLoadMore()
                        } else {
                            // An empty page ends paging and leaves currentIndex as it was.
                            listView.finishLoadMoreWithNoMoreData()
                        }
                    }
                } else {
                    // A non-ok or missing response only stops the spinner; the items and
                    // currentIndex stay as they were.
                    if (isRefresh) listView.finishRefresh() else listView.finishLoadMore()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bao_history)
        initView()
        listView.autoRefresh()
    }

    private fun initView() {
        navigationBar.configureTitle("狗剩宝明细")
        navigationBar.setOnBarButtonClickedListener(this)
        navigationBar.hideCompleteBtn()
        navigationBar.showBackBtn()
        initListView()
    }

    private fun initListView() {
        listView.setStatus("您尚未购买狗剩宝")
        listView.configureListView(BaoHistoryAdapter(this), this, this)
    }

}
