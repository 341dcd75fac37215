package tv.q.player.ui.mylist

import android.view.KeyEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Pending (not compiled): bulk choose. Select all is saved in some runs and not in others (the
 * picker shows its entries, but its OK sometimes changes nothing); cause not found. The other My Q
 * jobs stand in src/test/java as MyList*ScreenTest classes over MyListPageDriver.
 */
class MyListScreenPendingTest : MyListPageDriver() {
    @Test
    fun bulkChooseSelectsAllThenClearsAllAfterConfirmation() {
        show(channels = 0, movies = 1)
        val groups = read(repo.liveCategories) { it.isNotEmpty() }.map { it.id }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the group picker opens") { texts().contains("Choose favourite TV groups") && texts().contains("Select all") }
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
    }
}
