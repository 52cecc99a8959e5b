// Stand-in for Tencent XG push (com.tencent.android.tpush; no push service here): the result of a
// register or bind call.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
