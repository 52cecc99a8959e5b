/*
 * Keeps the signed-in user in shared preferences, parsed from JSON with fastjson on every read.
 * Each change method reads a fresh copy, edits fields and saves the whole user back. Each of them
 * does nothing when no user is stored. No user object is cached between calls.
 */
package co.ralderex.goalsome2.Model.Common.appUtils

import co.ralderex.goalsome2.Model.Common.basicUtils.SharePreferenceUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.User

import com.alibaba.fastjson.JSON

object UserUtils {

    const val USER_PRINCIPLE_LIMIT = 13
    private val USER_CURRENT = "UserCurrent"

    fun getCurrent(): User? {

        val user = JSON.parseObject(SharePreferenceUtils.getData(USER_CURRENT), User::class.java)
        // A parsed user with cloudId of zero or less is treated as not signed in.
        if (user != null && user.cloudId > 0) {
            return user
        }
        return null
    }

    /**
     * The JVM name avoids a clash with getCurrent(), which the property getter would otherwise
     * also compile to.
     */
    @get:JvmName("currentUser") val current: User? get() = getCurrent()

    fun setCurrent(user: User) {
        SharePreferenceUtils.saveData(USER_CURRENT, user)
    }

    /**
     * Overwrites the stored user with an empty string rather than removing the key.
     */
    fun logout() {
        SharePreferenceUtils.saveData(USER_CURRENT, "")
    }

    fun saveKeyInfo(user: User) {
        val current = getCurrent()
        // Only updates when the incoming user has the stored user's cloudId, and copies just these
        // fields, so others such as principle keep their stored values.
        if (current != null && current.cloudId == user.cloudId) {
            current.username = user.username
            current.faceUrl = user.faceUrl
            current.score = user.score
            current.rank = user.rank
            current.level = user.level
            current.jobName = user.jobName
            current.tweetCount = user.tweetCount
            current.isBaoUser = user.isBaoUser
            current.isNew = user.isNew
            current.isInsuranceUser = user.isInsuranceUser
            setCurrent(current)
        }
    }

    fun changeFaceUrlAndName(name: String?, faceUrl: String?) {
        val current = getCurrent()
        current?.let {
            // A null name or face URL leaves that field unchanged.
            name?.let {
                current.username = it
            }

            faceUrl?.let {
                current.faceUrl = it
            }
            setCurrent(current)
        }
    }

    fun changeJobName(jobName: String) {
        val current = getCurrent()
        current?.let {
            current.jobName = jobName
            setCurrent(current)
        }
    }

    fun changePrinciple(principle: String) {
        val current = getCurrent()
        current?.let {
            current.principle = principle
            setCurrent(current)
        }
    }

    fun markAsBaoUser() {
        val current = getCurrent()
        current?.let {
            current.isBaoUser = true
            setCurrent(current)
        }
    }

    fun markAsInsuranceUser() {
        val current = getCurrent()
        current?.let {
            current.isInsuranceUser = true
            setCurrent(current)
        }
    }

}
