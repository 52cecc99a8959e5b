// Stand-in for SmartRefreshLayout 1.x (not served in an AndroidX form): a header shown at the top
// of the layout while a refresh runs.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();
}
