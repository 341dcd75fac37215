/*
 * Catch-up detection for channels and time-window checks for programmes against a given instant,
 * which defaults to now.
 */
package tv.q.player.data.model

/** Vrai si la chaîne annonce une quelconque capacité de catch-up. */
fun Channel.hasCatchup(): Boolean =
    tvArchive || catchupDays > 0 || !catchupSource.isNullOrBlank() || !catchupType.isNullOrBlank()

/**
 * The start is inclusive and the end exclusive, so at now == endMs the programme counts as past.
 */
fun Programme.isNow(now: Long = System.currentTimeMillis()): Boolean = startMs <= now && endMs > now

fun Programme.isPast(now: Long = System.currentTimeMillis()): Boolean = endMs <= now

fun Programme.isFuture(now: Long = System.currentTimeMillis()): Boolean = startMs > now
