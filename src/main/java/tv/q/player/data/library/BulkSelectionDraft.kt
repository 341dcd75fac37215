/*
 * Keeps a single-use selection over a de-duplicated id list: toggle, selectAll and clearAll edit
 * it until cancel or consume closes the draft, after which edits are ignored and consume returns
 * null.
 */
package tv.q.player.data.library

class BulkSelectionDraft(ids: List<String>, selected: Set<String>, private val token: String) {
    val ids = ids.distinct()
    private val eligible = this.ids.toSet()
    /**
     * Ids outside the list are dropped from the starting selection.
     */
    var selected = selected.intersect(eligible)
        private set
    private var consumed = false

    fun toggle(id: String) {
        if (!consumed && id in eligible) {
            selected = if (id in selected) selected - id else selected + id
        }
    }

    fun selectAll() {
        if (!consumed) selected = eligible
    }

    fun clearAll() {
        if (!consumed) selected = emptySet()
    }

    fun cancel() {
        consumed = true
    }

    // Usable once; yields the selection only when the token still matches.
    fun consume(currentToken: String): Set<String>? {
        if (consumed) return null
        // Set before the token check, so a stale token still closes the draft.
        consumed = true
        return selected.takeIf { currentToken == token }
    }
}
