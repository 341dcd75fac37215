package tv.q.player.ui.guide

import tv.q.player.data.model.Programme

/**
 * One slot in a programme grid row: an explicit [Prog] or [Empty].
 */
sealed class EpgCell {
    abstract val startMs: Long
    abstract val endMs: Long

    /** Render weight, clamped so a zero-length programme still gets a sliver. */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(1L)

    /** A programme on this channel at [startMs]. */
    data class Prog(
        val programme: Programme,
        override val startMs: Long,
        override val endMs: Long,
    ) : EpgCell()

    /** A hole in the provider's schedule. */
    data class Empty(
        override val startMs: Long,
        override val endMs: Long,
    ) : EpgCell()
}
