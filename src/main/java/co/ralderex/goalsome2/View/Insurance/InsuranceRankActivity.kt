/*
 * Shows a paged insurance ranking list with the current user's own rank pinned in the top row of a
 * pull-to-refresh list. Pull-to-refresh and load-more both call loadData, which requests one page
 * from the insurance API, parses the JSON data into an InsuranceRankResponse and updates the
 * adapter. currentIndex remembers the last page that came back with a list, so refresh always asks
 * for page 0 and load-more asks for the page after it. Every response or failure ends the pending
 * refresh or load-more. The server's withdraw amount is stored in InsuranceService.tempWithdraw
 * and decides whether the withdraw button shows.
 */
package co.ralderex.goalsome2.View.Insurance

import android.os.Bundle
import android.view.View

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.InsuranceRank
import co.ralderex.goalsome2.Model.Entity.Temporary.InsuranceRankResponse
import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.activity_insurance_rank.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InsuranceRankActivity : BaseActivity(), OnRefreshListener, OnLoadMoreListener {

    /**
     * Changes only when a response carries a list, so a failed load-more asks for the same next
     * page again.
     */
    private var currentIndex = 0

    private var rankAdapter: InsuranceRankAdapter = InsuranceRankAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_rank)
        // initView runs first because initData starts an automatic refresh, which needs the
        // adapter and listeners that configureListView attaches.
        initView()
        initData()
    }

    private fun initData() {
        // Requires a current user, since the !! throws on null; this user fills the top row until
        // a server rank replaces the whole myRank object.
        rankAdapter.myRank.user = UserUtils.getCurrent()!!
        listView.autoRefresh()
    }

    private fun initView() {
        listView.setStatus("动态刷不出来了呢")
        // The activity is both the refresh and the load-more listener, so both gestures end in
        // loadData.
        listView.configureListView(rankAdapter, this, this)
        ruleBtn.setOnClickListener {
            InsuranceService.openJoinInsurance(this)
        }
        withdrawBtn.setOnClickListener {
            PageHelper.openWithdraw(this, true)
        }
    }

    /**
     * Example: after pages 0 and 1 have loaded, currentIndex is 1, so load-more requests page 2,
     * while refresh requests page 0 and restarts the list.
     */
    private fun loadData(isRefresh: Boolean) {
        val pageIndex: Int
        if (isRefresh) {
            pageIndex = 0
        }
        else {
            pageIndex = currentIndex + 1
        }
        ApiClient.insuranceApiServices
                .rank(pageIndex)
                .enqueue(object : Callback<ApiResult> {
                    override fun onResponse(
                        call: Call<ApiResult>,
                        response: Response<ApiResult>?
                    ) {
                        val body = response?.body()
                        if (body != null && body.isOk && body.data != null) {
                            val data =
                                JSON.parseObject(body.data, InsuranceRankResponse::class.java)
                            // withdraw greater than 0 shows the withdraw button, and 0 or less
                            // hides it; only adapter row 0 is redrawn.
                            data.myInsuranceRank?.let {
                                rankAdapter.myRank = it
                                InsuranceService.tempWithdraw = it.withdraw
                                if (it.withdraw > 0) {
                                    withdrawBtn.visibility = View.VISIBLE
                                }
                                else {
                                    withdrawBtn.visibility = View.GONE
                                }
                                rankAdapter.notifyItemChanged(0)
                            }
                            data.insuranceRankList?.let {
                                currentIndex = pageIndex
                                if (isRefresh) {
                                    // Refresh replaces the whole list, and later load-more pages
                                    // are appended onto this list.
                                    rankAdapter.dataList = it as ArrayList<InsuranceRank>
                                    rankAdapter.notifyDataSetChanged()
                                    listView.finishRefresh()
                                }
                                else {
                                    // Position 0 holds the user's own rank row, so list rows start
                                    // at adapter position 1 and appended rows after the old ones.
                                    val positionStart = rankAdapter.dataList.size + 1
                                    rankAdapter.dataList.addAll(it)
                                    // Example: with 10 rows already loaded and 5 new ones,
                                    // positionStart is 11 and the new rows fill positions 11 to
                                    // 15.
                                    rankAdapter.notifyItemRangeInserted(positionStart, it.size)
                                    // An empty page marks the end of the list, so the list asks
                                    // for no further pages.
                                    if (it.isEmpty()) {
                                        listView.finishLoadMoreWithNoMoreData()
                                    }
                                    else {
                                        listView.finishLoadMore()
                                    }
                                }
                            } ?: run {
                                // An ok answer without a list still ends the refresh or load-more.
                                if (isRefresh) listView.finishRefresh() else listView.finishLoadMore()
                            }
                        }
                        else {
                            // Covers a missing body, an answer that is not ok, and an answer with
                            // no data; body may be null here.
                            UIHelper.showApiError(this@InsuranceRankActivity, body)
                            if (isRefresh) {
                                listView.finishRefresh()
                            }
                            else {
                                listView.finishLoadMore()
                            }
                        }
                    }

                    override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                        // currentIndex is left unchanged, so the next load-more asks for the same
                        // page.
                        UIHelper.showError(this@InsuranceRankActivity, t.toString())
                        if (isRefresh) {
                            listView.finishRefresh()
                        }
                        else {
                            listView.finishLoadMore()
                        }
                    }
                })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(false)
    }
}
