/*
 * Reads the trimmed token text, giving null for a missing file or blank content.
 */
package tv.q.player.ui.settings

internal suspend fun readLinkToken(file: java.io.File): String? {
    if (!file.isFile) return null
    return file.readText().trim().ifBlank { null }
}
