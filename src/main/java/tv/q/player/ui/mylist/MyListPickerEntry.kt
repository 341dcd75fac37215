/*
 * Holds one picker choice: an id, its display label and whether it is already saved.
 */
package tv.q.player.ui.mylist

data class MyListPickerEntry(
    val id: String,
    val label: String,
    val saved: Boolean = false,
)
