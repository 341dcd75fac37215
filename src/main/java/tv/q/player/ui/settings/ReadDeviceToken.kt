package tv.q.player.ui.settings

import java.io.File

/** Read the saved device token off disk, or null. */
internal suspend fun readDeviceToken(filesDir: File): String? =
    File(filesDir, "qplayer-device.token").takeIf { it.isFile }?.readText()?.trim()
