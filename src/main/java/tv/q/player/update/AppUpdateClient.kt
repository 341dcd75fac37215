/*
 * Checks how the app was installed and fetches the latest release description as JSON from an
 * endpoint derived from AppUpdateOffer.ApkUrl. It then downloads the APK into the cache, verifies
 * its SHA-256 and hands it to the system package installer. The calls chain: download accepts only
 * a Release whose url equals ApkUrl, and install takes the file download returned. The shared
 * client does not follow redirects, so a 3xx response counts as unsuccessful in both network
 * calls.
 */
package tv.q.player.update

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdateClient {
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Compares the installer package name with the Play Store's. API 30 and later use
     * getInstallSourceInfo; older versions use the deprecated getInstallerPackageName.
     */
    fun fromPlay(context: Context): Boolean {
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
        return source == "com.android.vending"
    }

    /** Returns null when the request fails or no release is available. */
    fun fetch(): AppUpdateOffer.Release? {
        // The endpoint is everything in ApkUrl before "/releases" followed by /api/app/latest. If
        // ApkUrl lacks "/releases", substringBefore returns the whole string.
        val request = Request.Builder()
            .url(AppUpdateOffer.ApkUrl.substringBefore("/releases") + "/api/app/latest")
            .get()
            .build()
        // execute blocks the calling thread. Non-2xx responses and bodies without a true
        // "available" flag give null, and missing fields fall back through optInt and optString to
        // 0 and empty strings.
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = JSONObject(response.body?.string().orEmpty())
            if (!body.optBoolean("available")) return null
            AppUpdateOffer.Release(
                versionCode = body.optInt("versionCode"),
                versionName = body.optString("versionName"),
                sha256 = body.optString("sha256"),
                url = body.optString("url"),
                notes = body.optString("notes"),
            )
        }
    }

    fun download(release: AppUpdateOffer.Release, cacheDir: File): File {
        // require throws IllegalArgumentException for any other URL. The APK is always written to
        // updates/q-player.apk, and FileOutputStream truncates any earlier download there.
        require(release.url == AppUpdateOffer.ApkUrl)
        val apk = File(cacheDir, "updates").apply { mkdirs() }
            .resolve("q-player.apk")
        http.newCall(
            Request.Builder().url(release.url).get().build(),
        ).execute().use { response ->
            check(response.isSuccessful) { "update_download_failed" }
            // A null body raises update_empty. The stream is copied to disk before any
            // verification.
            FileOutputStream(apk).use { output ->
                response.body?.byteStream()?.copyTo(output) ?: error("update_empty")
            }
        }
        // Reads the whole file into memory to hash it. The hex result is compared
        // case-insensitively with release.sha256, and on a mismatch the file is deleted before the
        // error so no unverified APK stays in the cache.
        val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
        val actual = digest.joinToString("") { "".format(it) }
        if (!actual.equals(release.sha256, ignoreCase = true)) {
            apk.delete()
            error("update_hash_mismatch")
        }
        return apk
    }

    fun install(context: Context, apk: File) {
        // The authority must match a FileProvider whose configured paths cover the file, or
        // getUriForFile throws. The read grant lets the installer open the content URI, and
        // NEW_TASK allows starting it from a non-Activity context.
        val uri = FileProvider.getUriForFile(
            context,
            "tv.q.player.updates",
            apk,
        )
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
        )
    }
}
