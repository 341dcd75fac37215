/*
 * Saves one series and checks that it shows in the third row and that OK on it reports its id
 * through the series callback. Two steps left then reach the slot that opens the Manage series
 * picker. OK on the picker's first entry must open that series' own menu and close the picker.
 */
package tv.q.player.ui.mylist

import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** A saved series in My Q and its Manage series picker. */
class MyListSeriesScreenTest : MyListPageDriver() {
    @Test
    fun aSeriesOpensAndManageSeriesOpensTheChosenSeriesMenu() {
        val (_, series) = show(channels = 0, movies = 0, series = 1)
        val name = runBlocking { db.catalogDao().vod("demo", "SERIES").first { it.id == series.single() }.name }
        waitFor("the series row shows it") { texts().contains(name) }
        press(KeyEvent.KEYCODE_DPAD_DOWN, 2)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(series, openedSeries)
        press(KeyEvent.KEYCODE_DPAD_LEFT, 2)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the series picker opens") { texts().contains("Manage series") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the chosen series' menu opens") { texts().contains("Remove from My Q") && !texts().contains("Manage series") }
    }
}
