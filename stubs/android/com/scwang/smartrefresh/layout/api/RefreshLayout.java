// Stand-in for SmartRefreshLayout 1.x (not served in an AndroidX form): the layout handed to the
// refresh and load-more listeners.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();

    RefreshLayout finishLoadMore();
}
