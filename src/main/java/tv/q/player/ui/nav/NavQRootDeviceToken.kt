/*
 * Reads the trimmed token file from dir; a missing file or blank text yields null.
 */
package tv.q.player.ui.nav

import java.io.File

internal suspend fun readDeviceToken(dir: File): String? {
    val file = File(dir, "qplayer-device.token")
    return if (file.isFile) file.readText().trim().takeIf { it.isNotBlank() } else null
}
