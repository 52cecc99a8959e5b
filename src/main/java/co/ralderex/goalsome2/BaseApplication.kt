/*
 * Sets up process-wide state when the app starts and tracks whether any activity is visible.
 * onCreate publishes the instance and registers this object for activity lifecycle callbacks. It
 * also opens the database session and initializes the image loader, the WeChat API, analytics and
 * sharing. The started and stopped callbacks keep a count of visible activities, and that count
 * drives the refetch of the user's base info when the app comes back to the foreground.
 */
package co.ralderex.goalsome2

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.multidex.MultiDexApplication

import co.ralderex.goalsome2.Model.Common.appUtils.AnalyzeUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.DaoMaster
import co.ralderex.goalsome2.Model.Entity.Persistent.DaoSession
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.Model.Service.ShareService
import co.ralderex.goalsome2.Model.Service.WeixinService
import co.ralderex.goalsome2.View.Image.BoxingFrescoLoader
import com.bilibili.boxing.BoxingMediaLoader

class BaseApplication : MultiDexApplication(), Application.ActivityLifecycleCallbacks {
    /**
     * Reading INSTANCE before onCreate has run throws UninitializedPropertyAccessException,
     * because it is lateinit.
     */
    companion object {
        // 在 onCreate 中赋值的全局实例
        lateinit var INSTANCE: BaseApplication
    }
    /**
     * Stays null until mainSetting opens the database; only this class can assign it.
     */
    var daoSession: DaoSession? = null
        private set
    /**
     * Goes up on each start and down on each stop, so it is zero exactly when no activity of this
     * process is started.
     */
    private var activityStackCount = 0 // 不保存在 SharedPreferences 中
    val isAppForeground: Boolean
        get() {
            return activityStackCount > 0
        }

    // 应用回到前台时重新获取用户数据
    override fun onActivityStarted(activity: Activity?) {
        // The check runs before the increment, so only a start from zero triggers the fetch.
        // Moving from activity A to B starts B before A stops, so the count goes 1, 2, 1 and no
        // fetch happens.
        if (activityStackCount == 0) CommonService.initBaseInfoOfUser(this)

        activityStackCount++
    }

    override fun onActivityStopped(activity: Activity?) {
        // When the last visible activity stops, the count reaches zero and the CommonService flag
        // is set.
        activityStackCount--

        if (activityStackCount == 0) CommonService.shouldInitBaseInfoOfUser = true
    }

    override fun onActivityResumed(activity: Activity?) {
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before mainSetting, so code run during setup can already reach INSTANCE.
        INSTANCE = this

        mainSetting()
    }

    private fun mainSetting() {
        registerActivityLifecycleCallbacks(this)

        // The database is opened synchronously on the main thread inside onCreate.
        val helper = DaoMaster.DevOpenHelper(this,"goalsome-db")
        val db = helper.writableDb
        daoSession = DaoMaster(db).newSession()

        // boxing fresco init
        BoxingMediaLoader.getInstance().init(BoxingFrescoLoader(this))
        WeixinService.initWxApi(this)
        // 集成统计
        AnalyzeUtils.init(this)
        ShareService.initPlatform()
    }
}
