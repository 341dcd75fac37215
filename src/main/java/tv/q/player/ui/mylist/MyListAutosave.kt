/*
 * Tracks a My List selection that saves itself on every change, where each operation returns a new
 * copy. Any change sets saving, and further changes are ignored until finish reports whether the
 * save was verified; a failed check sets blocked, which no method here clears.
 */
package tv.q.player.ui.mylist

data class MyListAutosave(
    val eligible: Set<String>,
    val selected: Set<String>,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val blocked: Boolean = false,
    val confirmClear: Boolean = false,
) {
    // Closing is allowed only while no save is in progress.
    val canClose: Boolean get() = !saving

    private fun submit(wanted: Set<String>): MyListAutosave {
        if (saving || blocked || wanted == selected) return this
        // Wanted ids outside eligible are dropped: wanted {a,b,z} with eligible {a,b} saves {a,b}.
        return copy(selected = wanted intersect eligible, saving = true, saved = false, confirmClear = false)
    }

    fun toggle(id: String): MyListAutosave {
        if (id !in eligible || confirmClear) return this
        return submit(if (id in selected) selected - id else selected + id)
    }

    fun selectAll(): MyListAutosave = if (confirmClear) this else submit(eligible)

    fun requestClear(): MyListAutosave =
        if (saving || blocked || selected.isEmpty()) this else copy(confirmClear = true)

    fun confirm(yes: Boolean): MyListAutosave =
        if (!confirmClear) this else if (yes) copy(confirmClear = false).submit(emptySet()) else copy(confirmClear = false)

    fun finish(verified: Boolean): MyListAutosave =
        if (!saving) this else copy(saving = false, saved = verified, blocked = !verified)
}
