package tv.q.player.ui.recordings

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.time.Duration
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderStore

/** The reminders page: OK on a reminder opens its menu, and "Cancel reminder" removes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RecordingsScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val app = activity.application as Application
    private val json = Json { ignoreUnknownKeys = true }
    private val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(app)
    private val session = PlaybackSession(app, OkHttpClient())
    private val reminders = ReminderStore(app, json)

    @After
    fun stop() {
        stopKoin()
        db.close()
    }

    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle(300)
    }

    @Test
    fun cancellingAReminderRemovesIt() {
        startKoin { modules(module { single { store } }) }
        val start = System.currentTimeMillis() + 3_600_000
        reminders.add(ProgrammeReminder("r1", "101", "News", "Evening news", start))
        val manager = RecordingManager(app, json, store, QRepository(db, OkHttpClient(), json, store), session)
        activity.setContent { RecordingsScreen({}, {}, {}, manager, reminders, session, remindersOnly = true) }
        idle(500)

        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_CENTER)

        assertEquals(emptyList<ProgrammeReminder>(), reminders.all())
    }
}
