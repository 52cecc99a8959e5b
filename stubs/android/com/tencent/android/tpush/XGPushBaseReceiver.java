// Stand-in for Tencent XG push (com.tencent.android.tpush; no push service here): the app's push
// receiver base. Declared in the manifest with the two actions below, it turns a broadcast sent on
// this machine into the callbacks: ACTION_PUSH_MESSAGE with string extras "title", "content",
// "custom_content" becomes onTextMessage; ACTION_FEEDBACK (sent by XGPushManager) with int extras
// "operation" (OPERATION_REGISTER or OPERATION_UNREGISTER) and "errorCode", and string extra
// "token", becomes onRegisterResult or onUnregisterResult.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final int SUCCESS = 0;
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final int OPERATION_REGISTER = 1;
    public static final int OPERATION_UNREGISTER = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            int errorCode = intent.getIntExtra("errorCode", SUCCESS);
            int operation = intent.getIntExtra("operation", 0);
            if (operation == OPERATION_REGISTER) {
                onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token")));
            } else if (operation == OPERATION_UNREGISTER) {
                onUnregisterResult(context, errorCode);
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
