/*
 * Runs the cloud restore in stages: the premium check, a token read on the IO dispatcher, the
 * favourites fetch, and then building a restore ticket through the repository. Each failed stage
 * writes one status line to the view model and stops. Only a ticket that was built successfully is
 * stored in pendingRestore, together with a summary status.
 */
package tv.q.player.ui.settings

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tv.q.player.account.PremiumAccess
import tv.q.player.account.PremiumFeatures
import tv.q.player.data.library.MyListBackupCodec

/**
 * "Restore from cloud": reads the stored device token, loads the account's raw
 * favourites and, if there are any, prepares a restore ticket from them that is
 * put into `pendingRestore`. Never replaces the library by itself: every path
 * here either arms `pendingRestore` or writes a plain one-line status.
 */
internal suspend fun restoreCloud(filesDir: File, viewModel: SettingsViewModel) {
    // Premium-only: checked first, before the token lookup.
    if (!PremiumFeatures.restoreFavourites(PremiumAccess.unlocked(filesDir))) {
        viewModel.status.value = "Restoring favourites is part of Premium"
        return
    }
    // Cleared before any lookup, so a ticket from an earlier run cannot outlive a failed attempt.
    viewModel.pendingRestore.value = null
    val token = withContext(Dispatchers.IO) { readDeviceToken(filesDir) }
    // A blank token counts as missing, so an empty token file stops here.
    if (token.isNullOrBlank()) {
        viewModel.status.value = "Link your Q Player account first"
        return
    }
    val rawDoc = try {
        withContext(Dispatchers.IO) { loadFavouritesRaw(token) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: IllegalArgumentException) {
        viewModel.status.value = e.message ?: "Backup is not compatible with this playlist"
        return
    } catch (e: Exception) {
        viewModel.status.value = "Could not load your account save. Check your connection and account link; nothing was replaced."
        return
    }
    if (rawDoc.isNullOrBlank()) {
        viewModel.status.value = "No save on your account yet"
        return
    }
    try {
        // Runs on the caller's dispatcher, unlike the fetch; if it throws, pendingRestore stays
        // null from the earlier reset.
        val ticket = viewModel.repo.prepareMyListRestore(rawDoc)
        viewModel.pendingRestore.value = ticket
        viewModel.status.value = "Ready to restore \u00b7 ${MyListBackupCodec.summary(ticket.attached)}"
    } catch (e: CancellationException) {
        throw e
    } catch (e: IllegalArgumentException) {
        viewModel.status.value = e.message ?: "Backup is not compatible with this playlist"
    } catch (e: Exception) {
        viewModel.status.value = "Could not load your account save. Check your connection and account link; nothing was replaced."
    }
}
