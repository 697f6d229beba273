/*
 * Signs this install in to a single JSON-over-HTTPS endpoint by emailed PIN or by password, and
 * creates or changes the password. token and deviceName lazily create per-install identifiers and
 * keep them in shared preferences. Every request builder adds the token to its body and hands the
 * body to post. post runs the call on the calling thread, turns a non-2xx status into an
 * IllegalStateException with a user-facing message, and returns the parsed JSON. checkSession and
 * setPassword also store in the same preferences whether the account has a password.
 */
package com.zalroria.epubreader

import android.content.Context
import android.os.Build
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom

object OAuthApi {
    /**
     * The stored identity values all live in this one private preferences file, so clearing app
     * data yields a new token and device name on the next call.
     */
    private const val PREFS = "lunar_preferences"
    private const val TOKEN = "oauth_token"
    private const val DEVICE = "oauth_device_name"
    private const val EMAIL = "oauth_email"
    private const val URL_OAUTH = "https://api.reader-sync.example/oauth"

    private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")

    // Reuses the stored 256-hex-digit token, otherwise generates and stores a new random one.
    fun token(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored value is reused only if it is exactly 256 lowercase hex digits; anything else,
        // including an uppercase or shorter value, falls through and is replaced.
        prefs.getString(TOKEN, null)?.takeIf { it.matches(Regex("[0-9a-f]{256}")) }?.let { return it }
        // Each of the 128 random bytes formats as two lowercase hex digits, which gives the 256
        // characters checked above; a byte of -1, for example, formats as "ff".
        val value = ByteArray(128).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value, so a later call in the same process returns this token.
        prefs.edit().putString(TOKEN, value).apply()
        return value
    }

    fun deviceName(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unlike the token, a stored name is returned without any format check.
        prefs.getString(DEVICE, null)?.let { return it }
        val random = ByteArray(4).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // For example, manufacturer "Acme", model " X  1" and suffix "0a1b2c3d" give "Ebooks (Acme
        // X 1 0a1b2c3d)"; the 8-hex-digit suffix usually tells apart two devices of the same
        // model.
        val name = "Ebooks (${Build.MANUFACTURER} ${Build.MODEL} $random)".replace(Regex("\\s+"), " ").trim()
        prefs.edit().putString(DEVICE, name).apply()
        return name
    }

    @Throws(JSONException::class)
    fun sendPin(context: Context, email: String): JSONObject =
        post(context, JSONObject().put("email", email).put("deviceName", deviceName(context)).put("token", token(context)))

    /**
     * Sends the same email, device name and token as sendPin, plus the pin.
     */
    @Throws(JSONException::class)
    fun verifyPin(context: Context, email: String, pin: String): JSONObject =
        post(
            context,
            JSONObject()
                .put("email", email)
                .put("deviceName", deviceName(context))
                .put("token", token(context))
                .put("pin", pin)
        )

    /**
     * Unlike the PIN calls, this body names an action and carries no deviceName.
     */
    @Throws(JSONException::class)
    fun passwordLogin(context: Context, email: String, password: String): JSONObject =
        post(
            context,
            JSONObject()
                .put("action", "passwordLogin")
                .put("email", email)
                .put("token", token(context))
                .put("password", password)
        )

    @Throws(JSONException::class)
    fun checkSession(context: Context, email: String): Boolean {
        val response = post(
            context,
            JSONObject()
                .put("action", "checkSession")
                .put("email", email)
                .put("token", token(context))
        )
        // Caches the server's hasPassword flag, which is false when absent, and returns the same
        // flag.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("oauth_has_password", response.optBoolean("hasPassword"))
            .apply()
        return response.optBoolean("hasPassword")
    }

    @Throws(JSONException::class)
    fun setPassword(context: Context, email: String, password: String, oldPassword: String?, change: Boolean) {
        val body = JSONObject()
            .put("action", if (change) "changePassword" else "createPassword")
            .put("email", email)
            .put("token", token(context))
            .put("password", password)
        // Only a change sends oldPassword, as an empty string when null; a create sends none.
        if (change) body.put("oldPassword", oldPassword.orEmpty())
        post(context, body)
        // The flag is set only after post returns, because post throws on a non-2xx status.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("oauth_has_password", true).apply()
    }

    fun post(context: Context, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(URL_OAUTH)
            .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
            .build()
        // execute blocks the thread until the response arrives; reading the body inside use closes
        // the response before the status is handled, and a missing body becomes "".
        val (status, responseBody) = LegacyTls.client(context).newCall(request).execute().use { response ->
            val payload = response.body()?.string().orEmpty()
            response.code() to payload
        }
        if (status !in 200..299) {
            // A body that is not JSON yields "" here instead of throwing.
            val error = runCatching { JSONObject(responseBody).optString("error") }.getOrDefault("")
            // Only a 401 uses the error code: "00" selects the credentials message, any other
            // value the session or PIN message; other unlisted statuses report the code and at
            // most 240 characters of the body.
            val message = when (status) {
                429 -> "Please wait up to 5 minutes before requesting another code."
                401 -> if (error == "00") "Email or password is incorrect." else "Sign-in session or PIN is invalid."
                409 -> "Password already exists or has not been created yet."
                else -> "OAuth request failed ($status). ${responseBody.take(240)}"
            }
            throw IllegalStateException(message)
        }
        // A blank 2xx body returns an empty object for opt reads; a non-blank body that is not
        // JSON throws JSONException.
        return if (responseBody.isBlank()) JSONObject() else JSONObject(responseBody)
    }
}
