package co.ralderex.goalsome2.Model.Common.appUtils

import android.content.Context

/**
 * 统计 (Umeng). Page sessions are counted by MobclickAgent.onResume/onPause in BaseActivity.
 */
object AnalyzeUtils {

    /**
     * Called once from BaseApplication. Page sessions need no app key or channel here, so there is
     * nothing to set up before the first one.
     */
    fun init(context: Context) {
    }
}
