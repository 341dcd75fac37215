/*
 * Pairs a list of string ids with a library scope; equality compares both by value.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.library.LibraryScope

internal data class MyListReadback(
    val ids: List<String>,
    val scope: LibraryScope,
)
