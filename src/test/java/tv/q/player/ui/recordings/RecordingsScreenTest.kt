/*
 * Composes RecordingsScreen in a ComponentActivity under a TV-sized Robolectric configuration and
 * drives it with key events, either directly or through ScreenDriver. The activity, database,
 * settings, session and reminder store are built for each test instance. Each test starts Koin
 * with the SettingsStore as a single and builds its own RecordingManager. After a test, the
 * activity is torn down and the looper idled before Koin stops and the database closes.
 */
package tv.q.player.ui.recordings

import android.app.Application
import android.os.Looper
import android.system.Os
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.RecordingFile
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderStore
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.settings.ScreenDriver

/** The recordings library (play, delete, space left) and the reminders page (cancel). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [RecordingsScreenTest.RenameOs::class])
class RecordingsScreenTest {
    /** The host's Os.rename, which the recordings index is written through, does nothing here. */
    @Implements(Os::class)
    class RenameOs {
        companion object {
            @JvmStatic
            @Implementation
            fun rename(from: String, to: String) = check(File(from).renameTo(File(to)))
        }
    }

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    private val app = activity.application as Application
    private val json = Json { ignoreUnknownKeys = true }
    private val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(app)
    private val session = PlaybackSession(app, OkHttpClient())
    private val reminders = ReminderStore(app, json)

    @After
    fun stop() {
        // The screen goes and its last frame is drawn, so Compose's main-thread dispatcher, which
        // outlives the test, waits on no frame in the next one.
        controller.pause().stop().destroy()
        idle(100)
        stopKoin()
        db.close()
    }

    /**
     * Sleeps in real time as well as advancing the paused main looper, so other threads get
     * wall-clock time too; ms is cut to whole 50 ms steps, so 120 runs two rounds and 30 runs
     * none.
     */
    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Sends a full down-and-up pair, as a remote would, then lets 300 ms pass before the next key.
     */
    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle(300)
    }

    @Test
    fun cancellingAReminderRemovesIt() {
        startKoin { modules(module { single { store } }) }
        // An hour from now, so the reminder still lies in the future while the page shows it.
        val start = System.currentTimeMillis() + 3_600_000
        reminders.add(ProgrammeReminder("r1", "101", "News", "Evening news", start))
        val manager = RecordingManager(app, json, store, QRepository(db, OkHttpClient(), json, store), session)
        // remindersOnly opens the reminders page rather than the library.
        activity.setContent { RecordingsScreen({}, {}, {}, manager, reminders, session, remindersOnly = true) }
        val screen = ScreenDriver(activity)
        screen.waitFor("Evening news")
        screen.waitForFocus()

        // OK on the reminder opens its menu; OK again takes its only item.
        screen.ok()
        screen.waitFor("Cancel reminder")
        screen.ok()

        // The reminder store is what counts: the test passes only once the cancel has emptied it.
        screen.waitUntil("the reminder is still set") { reminders.all().isEmpty() }
    }

    @Test
    fun theLibraryShowsTheSpaceLeftPlaysARecordingAndDeletesIt() {
        startKoin { modules(module { single { store } }) }
        val manager = RecordingManager(app, json, store, QRepository(db, OkHttpClient(), json, store), session)
        // Registers total, free and available block counts for the recordings directory; the 2.0
        // GB free label awaited below follows from these figures and the shadow's block size.
        ShadowStatFs.registerStats(manager.dir(), 1_000_000, 500_000, 500_000)
        // The file only has to exist; its absence later shows the delete reached the disk.
        val clip = File(manager.dir(), "news.ts").apply { writeText("ts") }
        // Writes the index with one recording that points at the file, so the screen loads it from
        // disk.
        manager.persist(listOf(RecordingFile("rec1", "Evening news", path = clip.path, startedAt = 1L)))
        var played: PlayArgs? = null
        activity.setContent { RecordingsScreen({}, { played = it }, {}, manager, reminders, session) }
        val screen = ScreenDriver(activity)
        screen.waitFor("2.0 GB free")
        screen.waitFor("Evening news")

        // Down from the empty hero to the saved shelf; OK plays, the Menu key opens Play / Delete.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // OK on the shelf item hands the file's path to the play callback as the PlayArgs url.
        assertEquals(clip.path, played?.url)
        press(KeyEvent.KEYCODE_MENU)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A delete must remove both the file and the entry in manager.recordings.
        screen.waitUntil("the recording is still there") { !clip.exists() && manager.recordings.value.isEmpty() }
        assertTrue(screen.texts().none { it == "Evening news" })
    }
}
