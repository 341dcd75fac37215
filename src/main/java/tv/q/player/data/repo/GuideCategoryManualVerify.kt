/*
 * Checks the guide-categories reorder capture against the expected playlist and profile, then
 * hands it to commitGuideCategoryManual.
 */
package tv.q.player.data.repo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import tv.q.player.data.library.ReorderLane

/**
 * Guide-categories lane: reads the reorder capture twice, checks it still belongs to the
 * expected playlist and profile, and commits [enabled] only when the scope holds another value.
 */
internal suspend fun QRepository.verifyGuideCategoryManual(
    expectedPlaylistId: String,
    expectedProfileId: String,
    enabled: Boolean,
): Boolean {
    val captured = readReorder(ReorderLane.GuideCategories) ?: return false
    // A second read must equal the first, so a capture that changed between the two reads is
    // rejected.
    if (
        captured.playlistId != expectedPlaylistId ||
            captured.profileId != expectedProfileId ||
            readReorder(ReorderLane.GuideCategories) != captured
    ) {
        return false
    }
    // The flag already has the requested value, so this reports success without writing.
    if (captured.scope.guideCategoryManual == enabled) return true
    // Throws if the caller was cancelled, because the commit that follows runs under
    // NonCancellable.
    coroutineContext.ensureActive()
    return commitGuideCategoryManual(captured, enabled)
}
