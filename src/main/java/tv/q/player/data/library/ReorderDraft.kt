/*
 * Holds an immutable in-progress reorder of a list of unique ids: pickup validates and freezes the
 * list, each move returns a new draft with the picked id shifted, and unchanged compares against
 * the first snapshot.
 */
package tv.q.player.data.library

import java.util.ArrayList
import java.util.Collections

class ReorderDraft private constructor(
    val originalIds: List<String>,
    val pickedId: String,
    val orderedIds: List<String>
) {
    val index: Int get() = orderedIds.indexOf(pickedId)

    fun move(delta: Int): ReorderDraft {
        // Summing in Long keeps extreme deltas from overflowing; clamping stops a move at either
        // end, and a move that lands in place returns the same draft.
        val next = (index.toLong() + delta).coerceIn(0L, orderedIds.lastIndex.toLong()).toInt()
        if (next == index) return this
        val future = orderedIds.toMutableList().apply { add(next, removeAt(index)) }
        return ReorderDraft(originalIds, pickedId, frozenIds(future))
    }

    val unchanged: Boolean get() = originalIds == orderedIds

    companion object {
        fun pickup(ids: List<String>, pickedId: String): ReorderDraft? {
            if (ids.isEmpty() || ids.distinct().size != ids.size || pickedId !in ids) return null
            val frozen = frozenIds(ids)
            return ReorderDraft(frozen, pickedId, frozen)
        }
    }
}

/**
 * The list is copied before wrapping, so later changes to the caller's collection do not show
 * through.
 */
fun <T> frozenIds(ids: Collection<T>): List<T> = Collections.unmodifiableList(ArrayList(ids))
