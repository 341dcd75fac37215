package tv.q.player.ui.settings

import QStubServer
import android.app.AlertDialog
import android.app.Application
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/** A source's categories on the manage page: hide one, hide all and undo, lock one, whose hiding asks the PIN. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ManagePlaylistScreenTest {
    private val server = QStubServer.start(0, File("../stubs/server/data")).also { QStubServer.pointAppAt(it) }
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = ScreenDriver(activity)
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(activity)
    private val repo = QRepository(db, OkHttpClient(), Json { ignoreUnknownKeys = true }, store)

    init {
        startKoin { modules(module { single { store } }) }
    }

    @After
    fun stop() {
        stopKoin()
        server.stop(0)
        db.close()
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
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog.window!!.decorView)!!.setText("1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val sports = repo.observePlaylistCategories(id).first().first { it.name == "Sports" }
        screen.waitUntil("Sports is not hidden") { runBlocking { sports.id in repo.rawHiddenCategoryIds.first() } }
    }
}
