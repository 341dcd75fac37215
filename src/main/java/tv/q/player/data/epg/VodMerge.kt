package tv.q.player.data.epg

/**
 * Reconciliation rules for refreshing a playlist's VOD catalogue in place.
 */
object VodMerge {
    /**
     * Metadata never regresses to empty: a null or blank incoming value keeps the old one.
     */
    fun keepText(old: String?, incoming: String?): String? =
        incoming?.takeIf { it.isNotBlank() } ?: old

    /** Positions 0 until [count]; empty for a non-positive count. */
    fun playlistOrder(count: Int): List<Int> = (0 until count.coerceAtLeast(0)).toList()

    /**
     * Ids to remove: existing entries of a trusted kind that are absent from the incoming ids.
     */
    fun idsToDelete(
        existingKindById: Map<String, String>,
        incomingIds: Set<String>,
        trustedKinds: Set<String>,
    ): Set<String> = existingKindById.filter { (id, kind) -> kind in trustedKinds && id !in incomingIds }.keys

    /** Whether an entry must be written: an unchanged row is skipped. */
    fun needsWrite(oldEqualsMerged: Boolean): Boolean = !oldEqualsMerged
}
