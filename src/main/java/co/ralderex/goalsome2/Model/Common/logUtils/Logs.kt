package co.ralderex.goalsome2.Model.Common.logUtils

import android.util.Log

/**
 * Error log under one tag, so the app's own messages can be filtered out of logcat.
 */
object Logs {
    private const val TAG = "Goalsome"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(t: Throwable) {
        Log.e(TAG, t.toString(), t)
    }
}
