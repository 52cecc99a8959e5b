/*
 * Holds app-wide startup state and helpers: the app version, a one-time bootstrap of the signed-in
 * user's data, a daily update check and a short vibration. initBaseInfoOfUser runs once, then
 * clears shouldInitBaseInfoOfUser; resetInitTag sets it again and zeroes the project refresh time,
 * so the next run downloads everything. initVersion should run before checkNewVersion, because
 * versionCode starts at 0.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.format.DateUtils

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserSettingUtils
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.NetworkUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.GSAppInfo
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object CommonService {
    /**
     * Stays true until initBaseInfoOfUser finishes a pass. Only resetInitTag turns it back on.
     */
    var shouldInitBaseInfoOfUser = true
    var versionName = ""
    /**
     * With the initial 0, any positive server versionCode counts as newer: 0 < 12 would open the
     * upgrade page.
     */
    var versionCode = 0

    fun initVersion(context: Context) {
        versionName = BasicUtils.getVersionName(context)
        versionCode = BasicUtils.getVersionCode(context)
    }

    fun resetInitTag() {
        shouldInitBaseInfoOfUser = true
        // Android's DateUtils.isToday(0) refers to the epoch and is false, so the next init takes
        // the full re-download branch.
        UserSettingUtils.lastProjectRefreshTime = 0
    }

    fun initBaseInfoOfUser(context: Context) {
        if (!shouldInitBaseInfoOfUser) return
        var downloaded = false
        if (NetworkUtils.isNetWorkEnabled(context)) {
            if (UserUtils.getCurrent() != null) {
                // This is android.text.format.DateUtils. If the last refresh was not today,
                // projects and teams are re-downloaded, and BaoService is told through the
                // downloaded flag.
                if (!DateUtils.isToday(UserSettingUtils.lastProjectRefreshTime)) {
                    ProjectService.notifyRedownloadToday()
                    TeamService.downloadMyTeamList(context, false)
                    downloaded = true
                } else if (ProjectService.getMyProjects() == null || ProjectService.getMyProjects()?.size == 0) {
                    ProjectService.notifyRedownloadToday()
                }
                // 下载所有线上分版
                DiscussService.loadPartitions(context)
                // 下载用户个人信息
                UserService.refreshMyInfo(context, false)
                // 读取未读通知
                NotificationService.downloadUnReadNotifications(context, false)
                NotificationService.bind(context)
                BaoService.loadMyBaoStatus(downloaded)
                // 下载所有标签
                TagService.downloadTags(context)
                // When the first branch ran, downloadMyTeamList has now been called twice, first
                // with false and then with true.
                TeamService.downloadMyTeamList(context, true)
                TeamService.readTeamInfoFromCopyBoard(context, openByContext = false)
            }
        }
        else UIHelper.showError(context, "网络连接不可用")
        // The flag is cleared even when offline or signed out, so this method does nothing more
        // until resetInitTag is called.
        shouldInitBaseInfoOfUser = false
    }

    // 检查新版本
    fun checkNewVersion(context: Context) {
        // The check runs when there has never been one (time 0) or the last one was not today.
        // This uses the app's own DateUtils, not Android's.
        if ((UserSettingUtils.lastCheckVersionTime > 0
                && !co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils.getInstance().isToday(UserSettingUtils.lastCheckVersionTime)) || UserSettingUtils.lastCheckVersionTime == 0L)
            ApiClient.userApiServices.getAppVersion().enqueue(object : Callback<ApiResult> {
                // A failure leaves lastCheckVersionTime unchanged, so the next call tries again.
                override fun onFailure(call: Call<ApiResult>, t: Throwable) {}
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                    val serverData = response?.body()
                    if (serverData != null && serverData.isOk && serverData.data != null) {
                        val appInfo = JSON.parseObject(serverData.data, GSAppInfo::class.java)
                        // The time is stored only after a successful parse, which limits
                        // successful checks to one per day.
                        UserSettingUtils.lastCheckVersionTime = co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils.getInstance().nowTimestamp.toLong()
                        // The !! throws if the server reply has no versionCode.
                        if (versionCode < appInfo.versionCode!!) PageHelper.openVersionUpgrade(context, appInfo) // 提示
                    }
                }
            })
    }

    // 震动
    fun shake(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator // 表示震动30ms
        // On API 26 and later this is a 30 ms pulse at amplitude 10 on the 1–255 scale. Older
        // devices use the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(30, 10))
        else vibrator.vibrate(30)
    }
}
