// Stand-in for Tencent XG push (com.tencent.android.tpush; no push service here): registration gives a
// device token made and kept on this device (no network): the callback's onSuccess gets it on the
// main thread, and the app's receiver gets the register or unregister feedback broadcast (sent to
// this package; no receiver is registered at run time).
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS = "xg_push_stand_in";

    public static void registerPush(Context context, XGIOperateCallback callback) {
        bindAccount(context, null, callback);
    }

    public static void bindAccount(Context context, String account, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        if (account != null) prefs.edit().putString("account", account).apply();
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This stub always reports success with flag 0 and never calls onFail, unlike the
                // XG service, which calls onFail with an error code when registration fails.
                if (callback != null) callback.onSuccess(deviceToken, 0);
                feedback(app, XGPushBaseReceiver.OPERATION_REGISTER, deviceToken);
            }
        });
    }

    public static void unregisterPush(Context context) {
        final Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("account").apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                feedback(app, XGPushBaseReceiver.OPERATION_UNREGISTER, null);
            }
        });
    }

    private static void feedback(Context context, int operation, String token) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName());
        intent.putExtra("operation", operation).putExtra("errorCode", XGPushBaseReceiver.SUCCESS);
        if (token != null) intent.putExtra("token", token);
        context.sendBroadcast(intent);
    }

    public static void cancelAllNotifaction(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }

    public static boolean isNotificationOpened(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
