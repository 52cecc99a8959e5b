// Stand-in for SmartRefreshLayout 1.x ClassicsFooter (not served in an AndroidX form): a text line
// saying that more items are loading, or that there are no more.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

public class ClassicsFooter extends TextView implements RefreshFooter {
    public static final String TEXT_LOADING = "正在加载...";
    public static final String TEXT_NOTHING = "没有更多数据了";

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setTextColor(0xFF666666);
        setText(TEXT_LOADING);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        setText(noMoreData ? TEXT_NOTHING : TEXT_LOADING);
        return true;
    }
}
