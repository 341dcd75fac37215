/*
 * Matches an item to the active playlist only; a null or blank active id matches nothing.
 */
package tv.q.player.data.repo

/** Shared predicate for rows shown only for the selected source. */
object PlaylistScope {
    fun matches(activeId: String?, itemPlaylistId: String?): Boolean =
        !activeId.isNullOrBlank() && activeId == itemPlaylistId
}
