// Stand-in for Umeng analytics (com.umeng.analytics): no analytics service here, so it only keeps
// the page session locally: the screen resumed last and how many resumes were counted.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static String currentPage;
    private static int resumeCount;

    public static synchronized void onResume(Context context) {
        currentPage = context.getClass().getName();
        resumeCount++;
        Log.d(TAG, "resume " + currentPage + " (" + resumeCount + ")");
    }

    public static synchronized void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getName());
        if (context.getClass().getName().equals(currentPage)) currentPage = null;
    }
}
