/*
 * Returns true to keep an EPG programme, and looks up its channel only when a rule applies.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Programme

/** Applies a hidden-category exclusion and the parental PIN gate to an EPG programme. */
private class ProgrammeFilter(
    private val pinOn: Boolean,
    private val excluded: Set<String>,
    private val repository: QRepository,
) {
    suspend operator fun invoke(programme: Programme): Boolean {
        if (!pinOn && excluded.isEmpty()) return true
        // With no channel id or no catalog entry the programme is dropped, because its category
        // cannot be checked.
        val id = programme.channelId ?: return false
        val ch = repository.catalog.channel(id) ?: return false
        if (ch.categoryId in excluded) return false
        return !(pinOn && ch.isAdult)
    }
}
