// Stand-in for Tencent XG push (com.tencent.android.tpush; no push service here): the result of showing a
// push notification. The stand-in shows no push notifications, so none is made.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
