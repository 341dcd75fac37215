/*
 * Pairs this box with an account and calls the account service with the resulting device token. A
 * caller either signs in or calls start, shows the user code through row, and calls poll every
 * intervalSec seconds until it returns a token. That token then authorises stillLinked, the
 * favourites calls and rename. All requests block on one shared client, so they must run off the
 * main thread.
 */
package tv.q.player.account

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Links this box to an account, device-style: the box shows a short
 * code, the user enters it on the website, and the box polls until
 * the link is complete.
 */
object AccountLink {
    val Origin: String get() = System.getProperty("q.account.origin", "https://account.example")

    data class Pairing(val deviceCode: String, val userCode: String, val intervalSec: Int)

    /**
     * What the link row shows: linked, the current code, or a prompt to
     * start a new code when there is none.
     */
    data class Row(val title: String, val subtitle: String, val trailing: String, val startNewCode: Boolean)

    /**
     * Saved wins over any code, and a null or blank code falls through to the prompt row with
     * startNewCode true.
     */
    fun row(saved: Boolean, code: String?): Row = when {
        saved -> Row("You're linked", "This box stays on your Q Player account", "Linked", false)
        !code.isNullOrBlank() -> Row("Link this box", "Enter this code at account.example/link", code, false)
        else -> Row("Link this box", "Choose Office, Lounge or Bedroom first", "", true)
    }

    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * A timeout surfaces as an IOException from execute after 8 s connecting or 12 s reading.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Ping the account with this box's token. true = still linked (200),
     * false = unlinked (401), null = any other response.
     */
    fun stillLinked(token: String): Boolean? {
        val req = Request.Builder()
            .url("$Origin/api/device/check")
            .post("{}".toRequestBody(json))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        return http.newCall(req).execute().use { resp ->
            when (resp.code) {
                200 -> true
                401 -> false
                else -> null
            }
        }
    }

    /**
     * Exchange account credentials for a device token.
     * @throws IllegalStateException with the server's short error code.
     */
    fun signIn(email: String, password: String, deviceName: String, installationId: String? = null): String {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("deviceName", deviceName.take(80))
            .put("platform", "Android TV")
        installationId?.let {
            // A UUID string passes this check, but anything shorter than 16 characters or with
            // other symbols throws before any request is sent.
            require(it.matches(Regex("[A-Za-z0-9_-]{16,128}"))) { "installation_identity_invalid" }
            body.put("installationId", it)
        }
        // A success body without deviceToken makes getString throw.
        return post("/api/device/login", body.toString(), bearer = null).getString("deviceToken")
    }

    /** Upload the favourites backup to the linked account, with an optional label. */
    fun saveFavourites(token: String, backup: String, label: String? = null) {
        val body = JSONObject().put("backup", backup)
        // A blank label is left out of the body.
        if (!label.isNullOrBlank()) body.put("label", label.trim())
        post("/api/device/favourites", body.toString(), bearer = token)
    }

    /** Read the account's latest synced favourites, or null when none exist. */
    fun loadFavourites(token: String): String? {
        val req = Request.Builder()
            .url("$Origin/api/device/favourites")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        return http.newCall(req).execute().use { resp ->
            val json = resp.body?.string().orEmpty()
            // Any non-2xx status throws cloud_failed without reading the server's error code,
            // unlike post.
            if (!resp.isSuccessful) error("cloud_failed")
            val obj = JSONObject(json)
            if (!obj.has("backup")) error("cloud_invalid_response")
            // A missing key is an error, but an explicit null or a blank string both mean no
            // favourites.
            if (obj.isNull("backup")) return null
            obj.getString("backup").ifBlank { null }
        }
    }

    /** Rename this box on the account. */
    fun rename(token: String, deviceName: String) {
        val body = JSONObject().put("name", deviceName.trim())
        post("/api/device/rename", body.toString(), bearer = token)
    }

    /** Ask the server for a short link code and the polling interval. */
    fun start(deviceName: String): Pairing {
        val body = JSONObject()
            .put("deviceName", deviceName.take(80))
            .put("platform", "Android TV")
        val json = post("/api/device/authorize", body.toString(), bearer = null)
        return Pairing(
            deviceCode = json.getString("deviceCode"),
            userCode = json.getString("userCode"),
            intervalSec = json.optInt("interval", 5).coerceIn(5, 60),
        )
    }

    /**
     * Poll once. Returns the device token when the link is complete,
     * null while still pending (keep polling at the interval).
     * @throws IllegalStateException on a terminal, user-visible failure.
     */
    fun poll(deviceCode: String): String? {
        val body = JSONObject().put("deviceCode", deviceCode)
        return try {
            post("/api/device/token", body.toString(), bearer = null)
                .optString("deviceToken")
                .ifBlank { null }
        } catch (_: LinkPending) {
            null
        }
    }

    /** "Pending is not a failure" — poll() catches this. */
    class LinkPending : Exception()

    /**
     * A null bearer omits the Authorization header, as the pairing and sign-in calls need.
     */
    private fun post(path: String, body: String, bearer: String?): JSONObject {
        val req = Request.Builder()
            .url("$Origin$path")
            .post(body.toRequestBody(json))
            .header("Content-Type", "application/json")
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            // An empty or non-JSON body parses to null instead of throwing, so a failure falls
            // back to link_failed and a success returns an empty object.
            val parsed = runCatching { JSONObject(text ?: "") }.getOrNull()
            if (!resp.isSuccessful) {
                val code = (parsed?.optJSONObject("error"))?.optString("code")?.ifBlank { null }
                if (code == "authorization_pending" || code == "slow_down") throw LinkPending()
                throw IllegalStateException(code ?: "link_failed")
            }
            return parsed ?: JSONObject()
        }
    }
}
