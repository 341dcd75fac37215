/*
 * Reads the per-device token file that the cloud restore uses to reach the linked account.
 */
package tv.q.player.ui.settings

import java.io.File

/**
 * Reads the device token stored at `<filesDir>/qplayer-device.token`, or null
 * when that file does not exist. The token is returned trimmed.
 */
internal fun readDeviceToken(filesDir: File): String? {
    // isFile also rejects directories, so they give null too.
    val file = File(filesDir, "qplayer-device.token").takeIf { it.isFile } ?: return null
    return file.readText().trim()
}
