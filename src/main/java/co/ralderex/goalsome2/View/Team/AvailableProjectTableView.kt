/*
 * Wraps a refreshable list of projects that are available for teaming, and acts as the list's
 * refresh and load-more listener. Each gesture calls loadData, which requests one page through
 * Retrofit and parses the data field into Project objects with fastjson. A refresh replaces the
 * adapter's list, and a load more appends to it. The list is then reloaded and the matching
 * indicator is finished. autoRefresh in init means the first page is requested as soon as the view
 * is created.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.UIHelper
import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.view_available_project.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AvailableProjectTableView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), OnRefreshListener, OnLoadMoreListener {

    /**
     * This is assigned in initListView, which init runs before autoRefresh, so no callback sees it
     * uninitialized.
     */
    private lateinit var adapter: AvailableProjectAdapter

    init {
        LayoutInflater.from(context).inflate(R.layout.view_available_project, this)

        this.initListView()

        listView.autoRefresh()
    }

    private fun initListView() {
        listView.setStatus("暂无可组队项目")

        this.adapter = AvailableProjectAdapter(context)

        listView.configureListView(adapter, this, this)
    }

    private fun loadData(isRefresh: Boolean) {
        // A refresh always asks for page 0; otherwise the next page follows the last one loaded,
        // so with currentIndex 1 this requests page 2.
        val index = if (isRefresh) 0 else adapter.currentIndex + 1

        ApiClient.teamApiServices.fetchAvailableProjectList(index).enqueue(object : Callback<ApiResult> {
            // On a network failure both indicators are finished, as in the error branch below.
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
                listView.finishLoadMore()
                listView.finishRefresh()
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val result = response.body()

                // A null body, a result that is not ok, or null data all go to the error branch.
                if (result != null && result.isOk && result.data != null) {
                    if (isRefresh) {
                        // A refresh throws away all appended pages and starts the index again from
                        // 0.
                        adapter.projectList = JSON.parseArray(result.data, Project::class.java)
                        adapter.currentIndex = 0
                        listView.reloadData()
                        listView.finishRefresh()
                    } else {
                        // The index is recorded before the page is checked, so an empty page also
                        // counts as loaded.
                        adapter.currentIndex = index

                        val list = JSON.parseArray(result.data, Project::class.java)

                        if (list != null && list.size > 0) {
                            // The list may still be null if load more runs before any refresh has
                            // succeeded; in that case the page becomes the list.
                            if (adapter.projectList == null) {
                                adapter.projectList = list
                            } else {
                                for (project: Project in list) {
                                    if (adapter.projectList != null) {
                                        adapter.projectList!!.add(project)
                                    }
                                }
                            }

                            listView.reloadData()
                            listView.finishLoadMore()
                        } else {
                            // An empty or unparsable page marks the list as having no more data,
                            // and no rows are added.
                            listView.finishLoadMoreWithNoMoreData()
                        }
                    }
                } else {
                    // Both indicators are finished because this branch does not know whether a
                    // refresh or a load more started the request.
                    UIHelper.showApiError(context, result)
                    listView.finishLoadMore()
                    listView.finishRefresh()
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
