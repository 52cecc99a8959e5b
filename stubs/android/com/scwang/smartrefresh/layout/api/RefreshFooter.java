// Stand-in for SmartRefreshLayout 1.x (not served in an AndroidX form): a footer shown at the
// bottom of the layout while more items load.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshFooter {
    View getView();

    /** Switches the footer between its "loading" and "no more data" texts. */
    boolean setNoMoreData(boolean noMoreData);
}
