/*
 * Fixed ingest rules: buffer up to 4,000 programmes, never clear before writing, and keep the
 * guide when an update fails.
 */
package tv.q.player.data.epg

/** Shared non-destructive guide-ingest invariants. */
object EpgIngestPolicy {
    fun maxBufferedProgrammes(): Int = 4_000

    /** The existing guide is never cleared before writing. */
    fun shouldClearBeforeWrite(): Boolean = false

    /** A failed update keeps the existing guide. */
    fun keepExistingWhileUpdating(): Boolean = true
}
