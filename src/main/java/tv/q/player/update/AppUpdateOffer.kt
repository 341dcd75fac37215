/*
 * Holds the expected APK URL and the Release data that AppUpdateClient fills. It maps an installed
 * version code and an optional release to one of four actions, each with a status message.
 */
package tv.q.player.update

object AppUpdateOffer {
    /**
     * The getter runs on every access, so the q.update.apk system property overrides the default
     * whenever it is set.
     */
    val ApkUrl: String get() = System.getProperty("q.update.apk", "https://downloads.example/releases/app.apk")

    data class Release(
        val versionCode: Int,
        val versionName: String,
        val sha256: String,
        val url: String,
        val notes: String,
    )

    enum class Action { Current, Download, PlayStore, Unavailable }

    fun decide(
        installed: Int,
        release: Release?,
        fromPlay: Boolean,
        playBuild: Boolean = false,
    ): Action = when {
        // A Play build only ever yields Current or PlayStore. Otherwise, a missing release is
        // Unavailable, an equal or lower versionCode is Current (installed 12 against a release of
        // 12 gives Current), and a Play install defers to the store. Download also requires the
        // configured URL and a sha256 that matches the pattern.
        playBuild -> when {
            release == null || release.versionCode <= installed -> Action.Current
            else -> Action.PlayStore
        }
        release == null -> Action.Unavailable
        release.versionCode <= installed -> Action.Current
        fromPlay -> Action.PlayStore
        release.url == ApkUrl && Regex("").matches(release.sha256) ->
            Action.Download
        else -> Action.Unavailable
    }

    fun status(installedName: String, release: Release?, action: Action): String =
        when (action) {
            Action.Unavailable -> "No update is published yet"
            Action.Current -> "$installedName is up to date"
            Action.PlayStore -> "Play Store updates will appear once the listing is live"
            // decide returns Download only with a non-null release, so the version name is present
            // on that path.
            Action.Download -> "${release?.versionName} is ready. Press Install update"
        }
}
