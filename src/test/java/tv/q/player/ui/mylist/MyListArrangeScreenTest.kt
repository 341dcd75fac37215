/*
 * Saves one live category as a favourite TV group, then walks the D-pad through the manage-tv menu
 * to Arrange groups. The group's name must show only while arranging is open. OK on the group
 * passes it to the page's category callback, recorded in categories, and Back hides the row again.
 */
package tv.q.player.ui.mylist

import android.view.KeyEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Arranging favourite TV groups in My Q. */
class MyListArrangeScreenTest : MyListPageDriver() {
    @Test
    fun arrangingTvGroupsShowsTheGroupsRowWhereAGroupOpens() {
        show(channels = 0, movies = 0)
        val group = read(repo.liveCategories) { it.isNotEmpty() }.first()
        assertTrue(runBlocking { repo.setFavouriteTvCategory("demo", group.id, true) })
        idle(500)
        assertFalse(texts().contains(group.name))
        // manage-tv, then "TV groups", then "Arrange groups".
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 2)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the TV menu opens") { texts().contains("TV groups") }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the groups menu opens") { texts().contains("Arrange groups") }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the groups row shows") { texts().contains(group.name) }
        // Right moves onto the group before OK, and the callback must have recorded exactly this
        // one group id.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(group.id), categories.map { it.id })
        press(KeyEvent.KEYCODE_BACK)
        waitFor("Back leaves arranging") { !texts().contains(group.name) }
    }
}
