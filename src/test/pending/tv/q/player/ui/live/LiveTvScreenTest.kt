package tv.q.player.ui.live

import android.app.Application
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.runUntil
import tv.q.player.ui.nav.PlayArgs

/** Live TV driven by the D-pad over the demo catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LiveTvScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsStore(activity)
    private val json = Json { ignoreUnknownKeys = true }
    private val repo = QRepository(db, QRepository.okHttp(), json, settings)
    private val session = PlaybackSession(activity.application, OkHttpClient())
    private val vm = LiveViewModel(repo, settings)
    private val plays = mutableListOf<PlayArgs>()

    @After
    fun close() {
        session.stopAndRelease()
        stopKoin()
        db.close()
    }

    private fun show(category: String) {
        startKoin { modules(module { single { repo } }) }
        val manager = RecordingManager(activity.application, json, settings, repo, session)
        activity.setContent { LiveTvScreen({}, { plays += it }, category, vm, session, manager) }
        runUntil { vm.channels.value.isNotEmpty() && vm.memoryReady.value }
        idle()
    }

    private fun idle() = repeat(8) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun key(event: KeyEvent) {
        activity.dispatchKeyEvent(event)
        idle()
    }

    private fun press(code: Int) {
        key(KeyEvent(KeyEvent.ACTION_DOWN, code))
        key(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun okPlaysAChannelOfTheChosenCategory() {
        val cat = runBlocking { repo.seedDemo(); repo.visibleLiveCategories.first().last() }
        show(cat.id)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        val played = plays.single()
        assertTrue(played.live)
        assertEquals(cat.id, vm.channels.value.first { it.id == played.id }.categoryId)
    }

    @Test
    fun typingANameFindsTheChannel() {
        runBlocking { repo.seedDemo() }
        show("ALL")
        val target = vm.channels.value.last()
        val query = target.name.split(" ").first { it.length >= 2 }
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(query.toCharArray()).forEach(::key)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(plays.single().title.contains(query, ignoreCase = true))
    }
}
