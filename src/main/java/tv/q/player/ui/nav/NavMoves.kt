/*
 * The pure D-pad rules of a browse screen: reduce moves a NavState one key through a NavLayout,
 * clamp pulls a state back inside a layout after its counts change, boundedIndex bounds an index
 * to a list, and NavStateSaver keeps a state across recreation.
 *
 * The screen's zones: the hub bar across the top; on the left the mini preview above the category
 * rail; on the right the find field above the content, and the listings right of the content.
 */
package tv.q.player.ui.nav

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/** [index] held inside 0 until [size], or null when the list is empty. */
fun boundedIndex(index: Int, size: Int): Int? = if (size <= 0) null else index.coerceIn(0, size - 1)

/** Saves a NavState as its pane name and four indices. */
val NavStateSaver: Saver<NavState, Any> = listSaver(
    save = { listOf(it.pane.name, it.hubIndex, it.categoryIndex, it.rowIndex, it.itemIndex) },
    restore = { NavState(NavPane.valueOf(it[0] as String), it[1] as Int, it[2] as Int, it[3] as Int, it[4] as Int) },
)

/** The same saver under the lower-case name some screens use. */
@get:JvmName("getNavStateSaverLower")
val navStateSaver: Saver<NavState, Any> get() = NavStateSaver

private fun NavLayout.rowMode(): Boolean = !rowSizes.isNullOrEmpty()

private fun NavLayout.hasContent(): Boolean =
    if (rowMode()) rowSizes.orEmpty().any { it > 0 } else itemCount > 0

/** Whether [pane] is on screen in this layout. */
private fun NavLayout.has(pane: NavPane): Boolean = when (pane) {
    NavPane.Hub -> hubCount > 0
    NavPane.Categories -> categoryCount > 0
    NavPane.Content -> hasContent()
    NavPane.Listings -> listingsCount > 0
    NavPane.Mini -> hasMini
    NavPane.Find -> hasFind
    NavPane.Channels, NavPane.Search -> kind == NavLayout.Kind.Guide
}

/** The first of [panes] on screen, or null. */
private fun NavLayout.first(vararg panes: NavPane): NavPane? = panes.firstOrNull { has(it) }

/** Pulls [state] back inside [layout]: each index into its zone's range, and the pane onto one that is on screen. */
fun clamp(state: NavState, layout: NavLayout): NavState {
    val pane = if (layout.has(state.pane)) state.pane else
        layout.first(NavPane.Content, NavPane.Categories, NavPane.Find, NavPane.Hub, NavPane.Mini) ?: state.pane
    val rows = layout.rowSizes.orEmpty()
    var row = state.rowIndex
    val item: Int
    if (layout.kind != NavLayout.Kind.Player && layout.rowMode()) {
        row = row.coerceIn(0, rows.lastIndex)
        item = state.itemIndex.coerceIn(0, (rows[row] - 1).coerceAtLeast(0))
    } else {
        item = state.itemIndex.coerceIn(0, (layout.itemCount - 1).coerceAtLeast(0))
    }
    if (pane == NavPane.Listings) row = row.coerceIn(0, (layout.listingsCount - 1).coerceAtLeast(0))
    return state.copy(
        pane = pane,
        hubIndex = state.hubIndex.coerceIn(0, (layout.hubCount - 1).coerceAtLeast(0)),
        categoryIndex = state.categoryIndex.coerceIn(0, (layout.categoryCount - 1).coerceAtLeast(0)),
        rowIndex = row,
        itemIndex = item,
    )
}

/** One step in a list of [count]: wraps at the ends when [wrap], else stays. */
private fun step(index: Int, by: Int, count: Int, wrap: Boolean): Int {
    if (count <= 0) return 0
    val next = index + by
    return when {
        next in 0 until count -> next
        wrap -> ((next % count) + count) % count
        else -> next.coerceIn(0, count - 1)
    }
}

/** Moves [state] one [key] through [layout]; OK and Back leave it as it is. */
fun reduce(state: NavState, key: Dpad, layout: NavLayout): NavState {
    if (key == Dpad.Ok || key == Dpad.Back) return state
    if (layout.kind == NavLayout.Kind.Player) {
        val by = when (key) {
            Dpad.Up -> -1
            Dpad.Down -> 1
            Dpad.Left -> -layout.pageSize
            else -> layout.pageSize
        }
        return if (by == 0) state else state.copy(itemIndex = step(state.itemIndex, by, layout.itemCount, layout.wrap))
    }
    // Where focus goes when it leaves the content (or the find field) upward or to the left.
    val top = layout.first(NavPane.Find, NavPane.Hub)
    val left = layout.first(NavPane.Categories, NavPane.Mini)
    fun to(pane: NavPane?) = if (pane == null) state else state.copy(pane = pane)
    return when (state.pane) {
        NavPane.Hub -> when (key) {
            Dpad.Left -> state.copy(hubIndex = (state.hubIndex - 1).coerceAtLeast(0))
            Dpad.Right -> state.copy(hubIndex = (state.hubIndex + 1).coerceAtMost((layout.hubCount - 1).coerceAtLeast(0)))
            Dpad.Down -> to(layout.first(NavPane.Find, NavPane.Content, NavPane.Mini, NavPane.Categories))
            else -> state
        }
        NavPane.Mini -> when (key) {
            Dpad.Up -> to(layout.first(NavPane.Hub))
            Dpad.Down -> to(layout.first(NavPane.Categories))
            Dpad.Right -> to(layout.first(NavPane.Find, NavPane.Content))
            else -> state
        }
        NavPane.Categories -> when (key) {
            Dpad.Up -> if (state.categoryIndex > 0) state.copy(categoryIndex = state.categoryIndex - 1)
                else to(layout.first(NavPane.Mini, NavPane.Hub))
            Dpad.Down -> state.copy(categoryIndex = (state.categoryIndex + 1).coerceAtMost((layout.categoryCount - 1).coerceAtLeast(0)))
            Dpad.Right -> to(layout.first(NavPane.Content, NavPane.Find))
            else -> state
        }
        NavPane.Find -> when (key) {
            Dpad.Up -> to(layout.first(NavPane.Hub))
            Dpad.Down -> to(layout.first(NavPane.Content))
            Dpad.Left -> to(left)
            else -> state
        }
        NavPane.Listings -> when (key) {
            Dpad.Up -> state.copy(rowIndex = (state.rowIndex - 1).coerceAtLeast(0))
            Dpad.Down -> state.copy(rowIndex = (state.rowIndex + 1).coerceAtMost((layout.listingsCount - 1).coerceAtLeast(0)))
            Dpad.Left -> layout.first(NavPane.Content)?.let { clamp(state.copy(pane = it), layout) } ?: state
            else -> state
        }
        NavPane.Content -> if (layout.contentDriven) state else if (layout.rowMode()) {
            val rows = layout.rowSizes.orEmpty()
            val size = rows.getOrElse(state.rowIndex) { 0 }
            fun row(r: Int) = state.copy(rowIndex = r, itemIndex = state.itemIndex.coerceIn(0, (rows[r] - 1).coerceAtLeast(0)))
            when (key) {
                Dpad.Up -> (state.rowIndex - 1 downTo 0).firstOrNull { rows[it] > 0 }?.let(::row) ?: to(top)
                Dpad.Down -> (state.rowIndex + 1..rows.lastIndex).firstOrNull { rows[it] > 0 }?.let(::row) ?: state
                Dpad.Left -> if (state.itemIndex > 0) state.copy(itemIndex = state.itemIndex - 1) else to(left)
                else -> if (state.itemIndex < size - 1) state.copy(itemIndex = state.itemIndex + 1)
                    else if (layout.wrap && size > 0) state.copy(itemIndex = 0) else to(layout.first(NavPane.Listings))
            }
        } else {
            val count = layout.itemCount
            val cols = if (layout.grid) layout.columns.coerceAtLeast(1) else 1
            val i = state.itemIndex
            when (key) {
                Dpad.Up -> if (i >= cols) state.copy(itemIndex = i - cols)
                    else if (!layout.grid && layout.wrap && count > 1) state.copy(itemIndex = count - 1) else to(top)
                Dpad.Down -> when {
                    i + cols < count -> state.copy(itemIndex = i + cols)
                    // A short last row: Down from the row above lands on its last cell.
                    i / cols < (count - 1) / cols -> state.copy(itemIndex = count - 1)
                    !layout.grid && layout.wrap && count > 1 -> state.copy(itemIndex = 0)
                    else -> state
                }
                Dpad.Left -> if (layout.grid && (i % cols > 0 || (layout.wrap && i > 0))) state.copy(itemIndex = i - 1) else to(left)
                else -> if (layout.grid && i + 1 < count && (i % cols < cols - 1 || layout.wrap)) state.copy(itemIndex = i + 1)
                    else to(layout.first(NavPane.Listings))
            }
        }
        NavPane.Channels, NavPane.Search -> state
    }
}
