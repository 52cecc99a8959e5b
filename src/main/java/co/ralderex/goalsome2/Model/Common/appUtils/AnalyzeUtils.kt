package co.ralderex.goalsome2.Model.Common.appUtils

import android.content.Context

/**
 * 统计 (Umeng). Page sessions are counted by MobclickAgent.onResume/onPause in BaseActivity.
 */
object AnalyzeUtils {

    /**
     * Called once from BaseApplication. The Umeng stand-in keeps its counts on the device and needs
     * no app key or channel, so there is nothing to set up before the first page session.
     */
    fun init(context: Context) {
    }
}
