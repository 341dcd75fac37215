/*
 * Saves one movie, opens its item menu with a held OK on the first movie slot, removes it from My
 * Q, then uses the Undo notice to put it back. Each step is confirmed by waiting on the
 * repository's favourite state and on the latest toast text.
 */
package tv.q.player.ui.mylist

import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The My Q page with the D-pad, over the demo source. */
class MyListScreenTest : MyListPageDriver() {
    @Test
    fun holdingAMovieRemovesItFromMyQAndUndoPutsItBack() {
        val (_, movies) = show(channels = 0, movies = 1)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        hold()
        waitFor("the item menu opens") { texts().contains("Remove from My Q") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the movie leaves My Q") { !runBlocking { repo.isVodFavourite(movies.single()) } }
        waitFor("the removal is reported") { ShadowToast.getTextOfLatestToast() == "Removed from My Q" }
        waitFor("the notice offers Undo") { texts().contains("Undo") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("Undo puts the movie back") { runBlocking { repo.isVodFavourite(movies.single()) } }
        waitFor("the undo is reported") { ShadowToast.getTextOfLatestToast() == "Restored to My Q" }
    }

}
