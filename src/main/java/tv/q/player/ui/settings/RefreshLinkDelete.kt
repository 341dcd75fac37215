/*
 * Deletes the given token file and ignores whether the delete worked.
 */
package tv.q.player.ui.settings

internal suspend fun refreshLinkDelete(file: java.io.File) {
    file.delete()
}
