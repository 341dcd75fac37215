package tv.q.player.ui.settings

import QStubServer
import android.app.Application
import android.view.KeyEvent
import androidx.activity.compose.setContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A source's categories on the manage page: hide one, hide all and undo, lock one, whose hiding asks the PIN. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ManagePlaylistScreenTest : StubScreen() {
    init {
        startKoin { modules(module { single { store } }) }
    }

    @Test
    fun hidingUndoingAndALockedCategory() = runBlocking {
        assertTrue(SettingsViewModel(repo, store).addXtream("Q", QStubServer.origin(server), "demo", "demo123", null))
        val id = repo.playlistList.first().single().id
        activity.setContent { ManagePlaylistScreen(id, {}, repo, store) }
        screen.idle(500)

        // Live TV's entries, one per Down: all visible, all hidden, News visible, News hidden, ...
        screen.ok()
        screen.down(3)
        screen.ok()
        screen.waitFor("News · hidden")
        screen.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP)
        screen.ok()
        screen.waitFor("Sports · hidden")
        screen.holdOk()
        screen.waitFor("Previous visibility selection restored")
        assertTrue(screen.texts().containsAll(listOf("News · hidden", "Sports · visible")))

        // A held OK locks Sports; with a PIN on, hiding a locked category waits for the PIN.
        store.setPin("1234")
        screen.down(4)
        screen.holdOk()
        screen.waitFor("Sports · locked")
        screen.ok()
        screen.answerDialog("1234")
        val sports = repo.observePlaylistCategories(id).first().first { it.name == "Sports" }
        screen.waitUntil("Sports is not hidden") { runBlocking { sports.id in repo.rawHiddenCategoryIds.first() } }
    }
}
