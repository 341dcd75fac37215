/*
 * Reads the same device token file that refreshLink checks and may delete.
 */
package tv.q.player.ui.settings

internal suspend fun renameBoxToken(filesDir: java.io.File): String? =
    readLinkToken(java.io.File(filesDir, "qplayer-device.token"))
