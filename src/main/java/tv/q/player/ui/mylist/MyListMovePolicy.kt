/*
 * Pure decision helpers for the reorder flow: when a move may start, and whether a stored
 * projection or displayed order still matches current state. They also pick which message a save
 * result maps to and where focus lands.
 */
package tv.q.player.ui.mylist

internal object MyListMovePolicy {
    fun canInstall(
        captured: List<Any?>,
        current: List<Any?>,
        picked: String,
        selected: String?,
        original: List<String>,
        visible: List<String>,
    ): Boolean = captured == current && picked == selected &&
        picked in original && original == visible

    // Both lists must match everywhere except index 3, which may also hold the authoritative scope.
    fun projectionValid(
        anchor: List<Any?>,
        current: List<Any?>,
        authoritativeScope: Any?,
    ): Boolean {
        // Index 3 must exist, so lists of three or fewer entries never validate.
        if (anchor.size != current.size || anchor.size <= 3) return false
        if (anchor.filterIndexed { index, _ -> index != 3 } != current.filterIndexed { index, _ -> index != 3 }) {
            return false
        }
        // For example, anchor [a,b,c,x] and current [a,b,c,y] are valid only if y equals
        // authoritativeScope.
        return current[3] == anchor[3] || current[3] == authoritativeScope
    }

    fun agrees(
        desired: List<String>,
        displayed: List<String>?,
        captured: List<Any?>,
        current: List<Any?>,
    ): Boolean = displayed == desired && captured == current

    fun feedback(
        result: String,
        agreement: Boolean,
        authoritative: Boolean,
        cancelled: Boolean = false,
    ): String = when {
        // A cancel, a non-authoritative read or a NotVerified result wins over every other case,
        // so these always get the warning text.
        cancelled || !authoritative || result == "NotVerified" ->
            "Order not verified; changes may have applied. Review current library before retrying."
        !agreement -> "Order changed; showing current library."
        result == "Saved" -> "Order saved"
        result == "Unchanged" -> "Order unchanged"
        result == "Stale" -> "Library changed; showing current library."
        else -> "Order not verified; changes may have applied. Review current library before retrying."
    }

    fun focus(row: Int, ids: List<String>, picked: String): Int =
        ids.indexOf(picked).coerceAtLeast(0) + MyListPreview.contentOffset(row)

    // Reorders items by the given ids, but only if the ids are exactly the items' unique ids.
    fun <T> preview(
        items: List<T>,
        ordered: List<String>,
        id: (T) -> String,
    ): List<T> {
        val indexed = items.associateBy(id)
        // The indexed.size check catches duplicate ids, since associateBy keeps only the last item
        // for a key; any mismatch returns the items unchanged.
        return if (ordered.size != items.size || ordered.toSet() != indexed.keys || indexed.size != items.size) {
            items
        } else {
            ordered.map(indexed::getValue)
        }
    }

    fun ownsActions(moving: Boolean, capturing: Boolean): Boolean =
        !moving && !capturing
}
