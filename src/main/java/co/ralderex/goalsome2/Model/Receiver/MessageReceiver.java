/*
 * Receives callbacks from the XG push SDK through its XGPushBaseReceiver base class. Unregister,
 * tag-set and tag-delete results become a success or failure text carrying the tag name and error
 * code, which is logged under LogTag and passed to show. Registration results build a similar text
 * but are not logged. Pass-through messages carry JSON in their custom content; it is parsed into
 * a SimpleNotification and handed, with the raw message, to NotificationService.INSTANCE. The
 * notification-shown and notification-clicked callbacks take no action.
 */
package co.ralderex.goalsome2.Model.Receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.ralderex.goalsome2.Model.Entity.Temporary.SimpleNotification;
import co.ralderex.goalsome2.Model.Service.NotificationService;

import com.alibaba.fastjson.JSON;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class MessageReceiver extends XGPushBaseReceiver {

    private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

    // 通知展示
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
    }

    private void show(Context context, String text) {
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        // Returns before logging when no Context is given, so show is never called with a null
        // context.
        if (context == null) {
            return;
        }
        String text = "";
        // Any code other than SUCCESS counts as a failure, and the code is appended to the text
        // for diagnosis.
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);

    }

    // 设置tag
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            // The tag name is wrapped in quotes, so an empty or space-padded tag stays visible in
            // the log line.
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);

    }

    // 删除tag
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);

    }

    // 通知点击回调
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
    }

    // 注册回调
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        // message is checked as well as context because the success branch calls getToken on it.
        if (context == null || message == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = message + "注册成功";
            message.getToken();
        } else {
            text = message + "注册失败" + "错误码：" + errorCode;
        }
        show(context, text);
    }

    // 消息透传
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String customContent = message.getCustomContent();
        // A null or empty custom content is dropped here, so only non-empty text reaches the JSON
        // parser.
        if (customContent == null || customContent.length() == 0) {
            return;
        }
        // parseObject throws on malformed JSON, and nothing here catches it, so a bad payload ends
        // the callback before the notification service is reached.
        SimpleNotification notification = JSON.parseObject(customContent, SimpleNotification.class);
        NotificationService.INSTANCE.handleNewNotification(context, message, notification);
    }

    /**
     * Tag shared by the Log.d calls in the result callbacks.
     */
    public static final String LogTag = "TPushReceiver";
}
