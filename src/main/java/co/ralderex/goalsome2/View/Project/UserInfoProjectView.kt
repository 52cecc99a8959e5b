/*
 * Shows one user's projects in a pull-to-refresh list. Each refresh requests that user's projects
 * by cloud id and fills a ProjectAdapter with the parsed reply. Construction inflates the layout,
 * installs the adapter with this view as the refresh listener, and then starts a refresh, so
 * loading begins as soon as the view is built.
 */
package co.ralderex.goalsome2.View.Project

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.RefreshLayoutWithEmptyView
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.view_refresh_loadmore_list.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor takes a User as its first parameter, so the view cannot be inflated from XML,
 * and the lint check for the standard view constructor is suppressed.
 */
@SuppressLint("ViewConstructor")
class UserInfoProjectView @JvmOverloads constructor(user: User, context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr), OnRefreshListener {

    private val user : User

    init {
        LayoutInflater.from(context).inflate(R.layout.view_refresh_loadmore_list, this)
        this.user = user
        initView()
    }

    private fun initView() {
        initListView()
        // autoRefresh reaches loadData through onRefresh, so it must run after configureListView
        // has installed the adapter and this listener.
        listView.autoRefresh()
    }

    private fun initListView() {
        listView.setStatus("ta好像还没打算要做什么")
        listView.configureListView(ProjectAdapter(context), this, null)
    }

    private fun loadData() {
        val call = ApiClient.projectApiServices.list(user.cloudId)
        call.enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val apiResult = response?.body()

                val adapter = listView.adapter as ProjectAdapter

                // A null response, a missing body or a result that is not ok leaves the current
                // list unchanged, and finishRefresh still ends the refresh in every case.
                if (apiResult?.isOk() == true) {
                    // The safe cast passes null to configureData if the parsed list is not an
                    // ArrayList.
                    adapter.configureData(JSON.parseArray(apiResult.data, Project::class.java) as? ArrayList<Project>)
                    adapter.notifyDataSetChanged()
                }

                listView.finishRefresh()
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, t.toString())

                listView.finishRefresh()
            }
        })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData()
    }
}
