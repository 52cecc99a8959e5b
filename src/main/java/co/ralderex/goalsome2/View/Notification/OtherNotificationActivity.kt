/*
 * Lists notifications of the other kind, newest first, in pages of PAGE_SIZE loaded by swiping up
 * from the bottom. Each page is fetched with the createdAt of the adapter's last item as a cursor.
 * A timestamp of 0.0 starts again from the first page. The top bar's complete button marks
 * everything read on the server side and then reloads from the start.
 */
package co.ralderex.goalsome2.View.Notification

import android.os.Bundle

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.TopNavigationBar

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.tencent.android.tpush.XGPushManager

import kotlinx.android.synthetic.main.activity_other_notification.*

class OtherNotificationActivity : BaseActivity(), OnLoadMoreListener {
    // Also decides when paging stops: a page shorter than this means nothing older remains.
    private val PAGE_SIZE = 50

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(false)
    }

    // Called for the navigation bar's complete button. The list reloads only if marking succeeded,
    // so read states shown stay in step with the service.
    override fun onComplete() {
        NotificationService.markAllOtherNotificationIsRead(this) {
            if (it) {
                loadData(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_notification)
        initView()
        // Clears pending system push notifications, since the user is now viewing them here.
        XGPushManager.cancelAllNotifaction(this)
        loadData(true)
    }

    private fun initView() {
        this.navigationBar.configureTitle("通知")
        this.navigationBar.showBackBtn()
        this.navigationBar.configureCompleteBtn("全部已读")
        this.navigationBar.setOnBarButtonClickedListener(this)
        initListView()
    }

    private fun initListView() {
        // Pull-to-refresh is off, so new data arrives only through load-more or the complete
        // button.
        this.customRefreshLayout.setEnableRefresh(false)
        this.customRefreshLayout.setRefreshFooter(ClassicsFooter(this))
        this.customRefreshLayout.setOnLoadMoreListener(this)
        this.recyclerView.layoutManager = LinearLayoutManager(this)
        this.recyclerView.adapter = OtherNotificationAdapter(this)
        this.recyclerView.itemAnimator = DefaultItemAnimator()
        (this.recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
    }

    private fun loadData(isRefresh: Boolean) {
        val otherNotificationAdapter = this.recyclerView.adapter as OtherNotificationAdapter
        // The refresh path uses 0.0; otherwise the cursor is the last loaded item's createdAt. For
        // example, after one page whose last item has createdAt 1500.0, the next fetch asks for
        // items relative to 1500.0.
        val timestamp = if (isRefresh) {
            0.0
        } else if (BasicUtils.judgeNotNull(otherNotificationAdapter.notificationList)) {
            otherNotificationAdapter.notificationList?.last()?.createdAt
        } else {
            0.0
        }
        val gsNotificationList: MutableList<GSNotification>? = NotificationService.fetchOtherNotificationList(timestamp, PAGE_SIZE)
        // Guarantees a non-null list for configureDataList and for the cursor check on later
        // pages.
        if (otherNotificationAdapter.notificationList == null) {
            otherNotificationAdapter.notificationList = ArrayList()
        }

        gsNotificationList?.let {
            otherNotificationAdapter.configureDataList(isRefresh, it)
            // Example: 50 items means more may exist, so loading stays enabled. 12 items, or a
            // null result, shows the no-more-data footer.
            if (it.size < PAGE_SIZE) {
                this.customRefreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                this.customRefreshLayout.finishLoadMore()
            }
        } ?: this.customRefreshLayout.finishLoadMoreWithNoMoreData()
    }
}
