package tv.q.player.ui.mylist

import android.view.KeyEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Bulk choose: the favourite-group picker selects all, clears all after confirmation and closes; the channels picker unticks a saved channel. */
class MyListBulkScreenTest : MyListPageDriver() {
    @Test
    fun bulkChooseSelectsAllThenClearsAllAfterConfirmation() {
        val (channels, _) = show(channels = 2, movies = 1)
        val groups = read(repo.liveCategories) { it.isNotEmpty() }.map { it.id }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Its OK acts once the entries have loaded.
        waitFor("the group picker opens") { texts().contains("Choose favourite TV groups") && texts().contains("0 selected / ${groups.size} total  ·  1 / ${groups.size}") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("every group is saved") { runBlocking { repo.libraryScope.first().tvCategoryIds.toSet() } == groups.toSet() }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("clearing asks first") { texts().contains("Confirm clear all") }
        assertEquals(groups.toSet(), runBlocking { repo.libraryScope.first().tvCategoryIds.toSet() })
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("every group is cleared") { runBlocking { repo.libraryScope.first().tvCategoryIds }.isEmpty() }
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 2)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("Done closes the picker") { !texts().contains("Select all") }
        // Right of add-group: manage-tv, whose menu leads with Channels; the saved channels come ticked.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the channels picker opens") { texts().contains("Manage favourite TV") && texts().contains("2 selected / 2 total  ·  1 / 2") }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("one channel leaves the favourites") { runBlocking { channels.count { repo.isFavourite(it) } } == 1 }
    }
}
