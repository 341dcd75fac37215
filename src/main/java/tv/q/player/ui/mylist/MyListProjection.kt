/*
 * Bundles a row number, its readback and an untyped environment list; equality compares all three
 * by value.
 */
package tv.q.player.ui.mylist

internal data class MyListProjection(
    val row: Int,
    val readback: MyListReadback,
    val environment: List<Any?>,
)
