/*
 * Holds OK on the first saved movie, which three action slots precede, and picks Move. One step
 * Right must then store the order second, first, third, which favMovies reads back.
 */
package tv.q.player.ui.mylist

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test

/** Moving a saved movie in My Q. */
class MyListMoveScreenTest : MyListPageDriver() {
    @Test
    fun movingAMovieSavesTheOrderAndReadsItBack() {
        val (_, movies) = show(channels = 0, movies = 3)
        assertEquals(movies, favMovies())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        hold()
        waitFor("the item menu opens") { texts().contains("Move") }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The capture runs off the main thread.
        idle(1500)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the new order is saved") { favMovies() == listOf(movies[1], movies[0], movies[2]) }
    }
}
