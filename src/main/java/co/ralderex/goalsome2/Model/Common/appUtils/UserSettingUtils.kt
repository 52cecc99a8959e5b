/*
 * Reads and writes per-user settings as strings in shared preferences. Stored times are numbers as
 * text, with a missing value read as 0. Guide flags use "YES"/"NO", while the banner and
 * team-guide flags use "1".
 */
package co.ralderex.goalsome2.Model.Common.appUtils

import co.ralderex.goalsome2.Model.Common.basicUtils.SharePreferenceUtils

object UserSettingUtils {

    private const val KEY_IS_TEAM_GUIDE_FINISHED = "IsTeamGuideFinished"
    private const val KEY_LAST_CHECK_VERSION_TIME = "LastCheckVersionTime"
    private const val KEY_TWEET_REFRESH_TIME = "TweetRefreshTime"
    private val KEY_PROJECT_REFRESH_TIME = "ProjectRefreshTime"
    private val KEY_IS_CHECK_GUIDE_FINISHED = "IsCheckGuideFinished"
    private val KEY_IS_TRY_GUIDE_FINISHED = "IsTryGuideFinished"
    private val KEY_IS_BANNER_HIDDEN = "IsBannerHidden"

    var lastCheckVersionTime: Long
        get() = if (SharePreferenceUtils.getData(KEY_LAST_CHECK_VERSION_TIME).isEmpty()) {
            0
        } else SharePreferenceUtils.getData(KEY_LAST_CHECK_VERSION_TIME).toLong()
        set(value) {
            SharePreferenceUtils.saveData(KEY_LAST_CHECK_VERSION_TIME, value)
        }

    var lastProjectRefreshTime: Long
        get() = if (SharePreferenceUtils.getData(KEY_PROJECT_REFRESH_TIME).isEmpty()) {
            0
        } else SharePreferenceUtils.getData(KEY_PROJECT_REFRESH_TIME).toLong()
        set(value) {
            SharePreferenceUtils.saveData(KEY_PROJECT_REFRESH_TIME, value)
        }

    fun isCheckGuideFinished(): Boolean {
        // Matches by contains, so a missing value or "NO" both read as not finished.
        return SharePreferenceUtils.getData(KEY_IS_CHECK_GUIDE_FINISHED).contains("YES")
    }

    fun setCheckGuideFinished(value: Boolean) {
        if (value) {
            SharePreferenceUtils.saveData(KEY_IS_CHECK_GUIDE_FINISHED, "YES")
        } else {
            SharePreferenceUtils.saveData(KEY_IS_CHECK_GUIDE_FINISHED, "NO")
        }
    }

    fun isTryGuideFinished(): Boolean {
        return SharePreferenceUtils.getData(KEY_IS_TRY_GUIDE_FINISHED).contains("YES")
    }

    fun setTryGuideFinished(value: Boolean) {
        if (value) {
            SharePreferenceUtils.saveData(KEY_IS_TRY_GUIDE_FINISHED, "YES")
        } else {
            SharePreferenceUtils.saveData(KEY_IS_TRY_GUIDE_FINISHED, "NO")
        }
    }

    fun isBannerHidden(): Boolean {
        // Only the exact string "1" counts as hidden; anything else, including no stored value, is
        // false.
        return if (SharePreferenceUtils.getData(KEY_IS_BANNER_HIDDEN) == "1") {
            true
        } else false

    }

    fun setBannerHidden(value: Boolean) {
        // Writes "1", the one value isBannerHidden treats as hidden.
        SharePreferenceUtils.saveData(KEY_IS_BANNER_HIDDEN, "1")
    }

    fun isTeamGuideFinished(): Boolean {
        if (SharePreferenceUtils.getData(KEY_IS_TEAM_GUIDE_FINISHED) == "1") {
            return true
        }
        return false
    }

    fun setTeamGuideFinished(value: Boolean) {
        // Writes "1", which isTeamGuideFinished reads as finished.
        SharePreferenceUtils.saveData(KEY_IS_TEAM_GUIDE_FINISHED, "1")
    }
}
