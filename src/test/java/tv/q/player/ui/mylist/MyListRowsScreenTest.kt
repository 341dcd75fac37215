package tv.q.player.ui.mylist

import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The My Q rows: the favourites guide, a saved movie and a saved channel open from them. */
class MyListRowsScreenTest : MyListPageDriver() {
    @Test
    fun rowsShowAndOpenTheGuideAMovieAndAChannel() {
        val (channels, movies) = show(channels = 1, movies = 1)
        val name = runBlocking { db.catalogDao().vod("demo", "MOVIE").first { it.id == movies.single() }.name }
        assertTrue(texts().contains(name))
        // Row 0: add-tv, add-group, manage-tv, guide, then the saved channels.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, guides)
        // The movies row leads with three actions, so the guide's column holds the movie.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(movies, opened)
        // The saved channel follows the guide in row 0 and plays.
        val channel = runBlocking { db.catalogDao().channels("demo").first { it.id == channels.single() }.name }
        assertTrue(texts().contains(channel))
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(channels, played.map { it.id })
    }
}
