/*
 * Re-checks the stored device token and syncs the model and stored files with the answer. If there
 * is no usable token, nothing changes. A definite answer is persisted, and only false clears
 * linkSaved and deletes the token.
 */
package tv.q.player.ui.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refresh the cached account-link state from the stored token. */
internal suspend fun refreshLink(
    model: SettingsViewModel,
    filesDir: java.io.File,
) {
    // This is the same file that renameBoxToken reads.
    val file = java.io.File(filesDir, "qplayer-device.token")
    val token = withContext(Dispatchers.IO) { readLinkToken(file) } ?: return

    // Show as linked while the link is re-checked.
    model.linkSaved.value = true
    model.linkCode.value = null

    // A thrown error becomes null and is handled like a null answer.
    val still = runCatching {
        withContext(Dispatchers.IO) { refreshLinkStill(token) }
    }.getOrNull()

    // Re-check answered: update the persisted grant. A failure (null)
    // keeps the previous stored grant.
    if (still != null) {
        withContext(Dispatchers.IO) { refreshLinkRemember(filesDir, still) }
    }

    if (still == false) {
        model.linkSaved.value = false
        withContext(Dispatchers.IO) { refreshLinkDelete(file) }
    }
}
