/*
 * Tests the D-pad focus model as pure functions. keyToDpad maps Android key codes to remote keys,
 * and reduce turns a NavState and a key into the next state for a given NavLayout. clamp and
 * boundedIndex pull a stale state back inside a layout. The layouts cover a one-column live list
 * with a category rail and mini preview, a four-column grid, Home rows of mixed sizes with
 * optional listings, and a paged wrapping player list.
 */
package tv.q.player.ui.nav

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavMovesTest {
    // Live TV: hub bar, mini preview over a 5-category rail, 7 channels in a list.
    private val live = NavLayout(NavLayout.Kind.Live, hubCount = 4, categoryCount = 5, itemCount = 7, columns = 1, hasMini = true)

    @Test
    fun keyCodesMapToRemoteKeys() {
        assertEquals(Dpad.Ok, keyToDpad(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(Dpad.Ok, keyToDpad(KeyEvent.KEYCODE_ENTER))
        assertEquals(Dpad.Back, keyToDpad(KeyEvent.KEYCODE_ESCAPE))
        assertEquals(Dpad.Left, keyToDpad(KeyEvent.KEYCODE_DPAD_LEFT))
        assertNull(keyToDpad(KeyEvent.KEYCODE_A))
    }

    @Test
    fun focusWalksBetweenPanesAndStopsAtEdges() {
        var s = NavState(NavPane.Content, itemIndex = 3)
        // Left from the channel list moves to the category rail at its default index 0, which is
        // why the next Up reaches the mini preview.
        s = reduce(s, Dpad.Left, live)
        assertEquals(NavPane.Categories, s.pane)
        s = reduce(s, Dpad.Up, live) // category 0: up to the mini preview
        assertEquals(NavPane.Mini, s.pane)
        s = reduce(s, Dpad.Up, live)
        assertEquals(NavPane.Hub, s.pane)
        assertEquals(0, reduce(s, Dpad.Left, live).hubIndex)
        // Down on the last of 7 channels stays at 6 and does not wrap.
        s = reduce(NavState(NavPane.Content, itemIndex = 6), Dpad.Down, live)
        assertEquals(6, s.itemIndex)
        assertEquals(NavState(NavPane.Content, itemIndex = 2), reduce(NavState(NavPane.Content, itemIndex = 3), Dpad.Up, live))
    }

    @Test
    fun gridAndRowsKeepTheCursorOnACell() {
        val grid = NavLayout(NavLayout.Kind.Movies, categoryCount = 2, itemCount = 10, columns = 4)
        // Index 5 plus 4 columns is 9, which exists in the short last row holding items 8 and 9.
        assertEquals(9, reduce(NavState(NavPane.Content, itemIndex = 5), Dpad.Down, grid).itemIndex) // short last row
        // Index 4 starts row 1, so Left leaves the grid for the categories.
        assertEquals(NavPane.Categories, reduce(NavState(NavPane.Content, itemIndex = 4), Dpad.Left, grid).pane)
        // With wrap, Right from the last column (index 3) goes on to the next row's first cell,
        // index 4.
        assertEquals(4, reduce(NavState(NavPane.Content, itemIndex = 3), Dpad.Right, grid.copy(wrap = true)).itemIndex)
        val rows = NavLayout(NavLayout.Kind.Home, hubCount = 3, rowSizes = listOf(5, 0, 2))
        // From item 4 of the five-item row 0, Down skips the empty row and clamps to index 1, the
        // last of the two-item row.
        val down = reduce(NavState(NavPane.Content, rowIndex = 0, itemIndex = 4), Dpad.Down, rows)
        assertEquals(2, down.rowIndex) // the empty row is skipped
        assertEquals(1, down.itemIndex)
        assertEquals(NavPane.Hub, reduce(NavState(NavPane.Content), Dpad.Up, rows).pane)
        // Left from a listing below the last content row lands on that row, and Up goes on from there.
        val listed = rows.copy(listingsCount = 5)
        val back = reduce(NavState(NavPane.Listings, rowIndex = 4), Dpad.Left, listed)
        assertEquals(NavState(NavPane.Content, rowIndex = 2), back)
        assertEquals(0, reduce(back, Dpad.Up, listed).rowIndex)
    }

    @Test
    fun playerListWrapsAndPages() {
        val list = NavLayout(NavLayout.Kind.Player, pageSize = 64, itemCount = 100, wrap = true)
        // Up from item 0 wraps to 99, and Right pages forward by the page size of 64.
        assertEquals(99, reduce(NavState(NavPane.Content), Dpad.Up, list).itemIndex)
        assertEquals(64, reduce(NavState(NavPane.Content), Dpad.Right, list).itemIndex)
        val side = list.copy(pageSize = 0, wrap = false, itemCount = 3)
        // With no paging and no wrap, Down on the last of 3 items stays at 2.
        assertEquals(2, reduce(NavState(NavPane.Content, itemIndex = 2), Dpad.Down, side).itemIndex)
    }

    @Test
    fun clampPullsStateIntoTheLayout() {
        // hubIndex 9 clamps to 3 of 4 hubs, -1 to 0, and item 40 to 6 of 7. Mini falls back to
        // Content once hasMini is false.
        val s = clamp(NavState(NavPane.Mini, hubIndex = 9, categoryIndex = -1, itemIndex = 40), live.copy(hasMini = false))
        assertEquals(NavState(NavPane.Content, hubIndex = 3, categoryIndex = 0, itemIndex = 6), s)
        val rows = NavLayout(NavLayout.Kind.Home, rowSizes = listOf(4, 2))
        assertEquals(NavState(NavPane.Content, rowIndex = 1, itemIndex = 1), clamp(NavState(NavPane.Content, rowIndex = 5, itemIndex = 3), rows))
        // With no channels, the Content pane falls back to Categories.
        assertEquals(NavPane.Categories, clamp(NavState(NavPane.Content), live.copy(itemCount = 0)).pane)
        // boundedIndex gives null for a size of 0, and 8 within a size of 3 gives 2.
        assertNull(boundedIndex(0, 0))
        assertEquals(2, boundedIndex(8, 3))
    }
}
