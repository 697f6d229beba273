package com.zalroria.epubreader

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the developer's update server for the newest release, {"version": "<name>"}.
 */
object AppUpdateChecker {
    private const val RELEASE_URL = "https://developer.example/releases/latest"
    private const val PREFS = "lunar_preferences"
    private const val LAST_CHECK = "update_last_check"
    private const val DAY = 24 * 60 * 60 * 1000L

    const val updatePageUrl = "https://developer.example/releases"

    class Result(val available: Boolean, val version: String)

    @Volatile
    var lastResult: Result? = null
        private set

    /**
     * Throws when the server can't be reached or gives no release.
     */
    fun check(context: Context): Result {
        val request = Request.Builder().url(RELEASE_URL).build()
        val version = LegacyTls.client(context).newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Update check failed (${response.code()})")
            JSONObject(response.body()?.string().orEmpty()).getString("version")
        }
        return Result(isNewer(version, BuildConfig.VERSION_NAME), version).also { lastResult = it }
    }

    /**
     * Checks at most once a day: null when the last check was less than a day ago.
     */
    fun checkIfDue(context: Context): Result? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(LAST_CHECK, 0L) in 0 until DAY) return null
        prefs.edit().putLong(LAST_CHECK, now).apply()
        return check(context)
    }

    /**
     * Compares the dotted numbers one by one, so 1.2.0 is newer than 1.1.16.
     */
    private fun isNewer(version: String, current: String): Boolean {
        val release = version.split('.').map { it.toIntOrNull() ?: 0 }
        val build = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(release.size, build.size)) {
            val difference = release.getOrElse(i) { 0 } - build.getOrElse(i) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }
}
