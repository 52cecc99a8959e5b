package co.ralderex.goalsome2.Model.Common.basicUtils

import android.content.Context
import android.content.pm.PackageManager

object BasicUtils {

    /**
     * False for null, a blank text and an empty collection, map or array; true for anything else.
     */
    fun judgeNotNull(o: Any?): Boolean {
        return when (o) {
            null -> false
            is CharSequence -> o.isNotBlank()
            is Collection<*> -> o.isNotEmpty()
            is Map<*, *> -> o.isNotEmpty()
            is Array<*> -> o.isNotEmpty()
            else -> true
        }
    }

    fun getVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    fun putSharedPreferences(context: Context, fileName: String, key: String, value: String) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * An absent key gives "", never null, because callers call isEmpty or toLong on the result.
     */
    fun getSharedPreferences(context: Context, fileName: String, key: String): String {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "") ?: ""
    }
}
