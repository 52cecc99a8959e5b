/*
 * Shows the current user's projects in a list with an empty-state message. The list is filled from
 * ProjectService when the view is built, and again whenever a project-change event arrives.
 * EventBus registration lasts from attach to detach, so events reach the view only while it is in
 * a window.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.RecyclerViewWithEmptyView

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainMineProjectView : LinearLayout {

    constructor(context: Context) : this(context, null, 0) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    /**
     * Inflation has to come first, because initView and refreshData look up listView among the
     * inflated children. initView must also run before refreshData, which casts the list's adapter
     * to ProjectAdapter.
     */
    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_main_mine_project, this)
        initView()
        refreshData()
    }

    private fun refreshData() {
        val adapter = findViewById<RecyclerViewWithEmptyView>(R.id.listView).getAdapter() as ProjectAdapter
        // The as? cast hands null to the adapter when the service result is not an ArrayList.
        adapter.configureData(ProjectService.getMyProjects() as? ArrayList<Project>?)
        findViewById<RecyclerViewWithEmptyView>(R.id.listView).notifyDataSetChanged()
    }

    private fun initView() {
        initListView()
    }

    private fun initListView() {
        findViewById<RecyclerViewWithEmptyView>(R.id.listView).setStatus("请先新建项目")
        findViewById<RecyclerViewWithEmptyView>(R.id.listView).configureListView(ProjectAdapter(context))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN mode delivers the event on the UI thread, so the list can be updated here; events whose
     * isProjectChanged is false leave the list unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProjectMessageEvent) {
        if (event.isProjectChanged) {
            // 重新获取新的
            refreshData()
        }
    }
}
