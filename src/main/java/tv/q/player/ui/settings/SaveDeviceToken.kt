/*
 * Persists the device token as a file under filesDir.
 */
package tv.q.player.ui.settings

import java.io.File

/** Save the device token to disk. */
internal suspend fun saveDeviceToken(filesDir: File, token: String) {
    // Overwrites any earlier token; readDeviceToken reads this same file name back and trims it.
    File(filesDir, "qplayer-device.token").writeText(token)
}
