/*
 * Commits the guide-category manual flag for the personal library and confirms it by reading the
 * reorder state back. verifyGuideCategoryManual calls it after checking the capture.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tv.q.player.data.library.ReorderLane

/**
 * Writes [enabled] into the personal library scope under NonCancellable and reports whether the
 * reorder capture read back afterwards matches the expected result.
 */
internal suspend fun QRepository.commitGuideCategoryManual(
    captured: QRepository.ReorderCapture,
    enabled: Boolean,
): Boolean = withContext(NonCancellable) {
    try {
        // This is the scope a successful read-back must carry: the captured scope with only
        // guideCategoryManual replaced.
        val scope = captured.scope.copy(guideCategoryManual = enabled)
        // The captured scope, pin, locked and sort are the compare values, and the Boolean result
        // joins the read-back check below.
        val applied = settings.compareAndSetPersonalLibrary(
            captured.scope,
            captured.pin,
            captured.locked,
            captured.sort,
        ) { it.copy(guideCategoryManual = enabled) }
        val current = readReorder(ReorderLane.GuideCategories)
        // True only when the write applied and the read-back, with scope and visible put back to
        // the captured values, equals the capture. A null read-back yields false.
        applied && current
            ?.let { current ->
                current.scope == scope &&
                    current.copy(scope = captured.scope, visible = captured.visible) == captured
            } == true
    } catch (e: Exception) {
        // Any Exception becomes false instead of propagating to the caller.
        false
    }
}
