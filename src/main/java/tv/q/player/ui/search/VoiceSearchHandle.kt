/*
 * Bundles voice search availability, listening state and status text with launch and cancel
 * callbacks.
 */
package tv.q.player.ui.search

/**
 * Data class equality compares the lambdas by reference, so new callbacks make otherwise equal
 * handles unequal.
 */
data class VoiceSearchHandle(
    val available: Boolean,
    val listening: Boolean,
    val status: String,
    val launch: () -> Unit,
    val cancel: () -> Unit
)
