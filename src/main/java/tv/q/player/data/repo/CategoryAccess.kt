/*
 * Holds pure rules for category visibility: which categories may show, which ids are excluded, and
 * how hide/show preference rows are created or updated.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind

object CategoryAccess {
    /**
     * Passes only for the active playlist, a non-excluded category and, while the PIN is on, a
     * non-adult category; a null categoryId is never excluded.
     */
    fun allowed(playlistId: String, categoryId: String?, adult: Boolean, activeId: String?, excluded: Set<String>, pinOn: Boolean): Boolean =
        playlistId == activeId && categoryId !in excluded && (!pinOn || !adult)

    /**
     * Locked categories count as excluded only while the PIN is on.
     */
    fun excluded(hidden: Set<String>, locked: Set<String>, pinOn: Boolean): Set<String> =
        if (pinOn) hidden + locked else hidden

    fun visibility(existing: CategoryPrefEntity?, id: String, hidden: Boolean, now: Long): CategoryPrefEntity =
        existing?.copy(hidden = hidden, updatedAt = now) ?: CategoryPrefEntity(id, hidden, false, now)

    fun bulkVisibility(all: List<Category>, existing: List<CategoryPrefEntity>, playlistId: String?, kind: MediaKind?, visible: Boolean, now: Long): List<CategoryPrefEntity> {
        val rows = existing.associateBy { it.categoryId }
        // A duplicate id yields one row, and visible = true writes hidden = false while existing
        // rows keep their other fields.
        return all.asSequence().filter { it.playlistId == playlistId && (kind == null || it.kind == kind) }
            .distinctBy { it.id }
            .map { visibility(rows[it.id], it.id, !visible, now) }
            .toList()
    }

    fun categories(all: List<Category>, playlistId: String, kind: MediaKind): List<Category> =
        all.filter { it.playlistId == playlistId && it.kind == kind }.sortedBy { it.sortOrder }
}
