/*
 * Splits incoming programmes into inserts and updates against existing rows, keyed by id and
 * playlist, and counts unchanged ones.
 */
package tv.q.player.data.epg

import tv.q.player.data.local.EpgEntity

object EpgWritePlan {
    fun make(existing: List<EpgEntity>, incoming: List<EpgEntity>): EpgWrites {
        val byKey = existing.associateBy { Pair(it.id, it.playlistId) }
        val inserted = mutableListOf<EpgEntity>()
        val updated = mutableListOf<EpgEntity>()
        var unchanged = 0
        // Duplicate keys in incoming collapse to the last occurrence, so each key is counted once.
        incoming.associateBy { Pair(it.id, it.playlistId) }.values.forEach { programme ->
            val current = byKey[Pair(programme.id, programme.playlistId)]
            when {
                current == null -> inserted += programme
                // Uses equals, so any differing field sends the row to updated.
                current != programme -> updated += programme
                else -> unchanged += 1
            }
        }
        return EpgWrites(inserted, updated, unchanged)
    }
}
