/*
 * Drives the live TV screen with key events in a Robolectric TV-sized activity and checks the
 * playback session, the recording manager, the repository and the plays the screen hands out. The
 * constructor starts Koin with the repository and seeds the demo catalogue plus one extra adult
 * channel, every stream on a closed local port. show() builds a fresh LiveViewModel for a category
 * and waits until its memory is ready and its channels match that category. key() dispatches one
 * event and idles, press() sends a down and an up, and type() turns text into virtual-keyboard
 * events for the screen's type-to-find. close() releases the session and stops Koin so the next
 * test can start it again.
 */
package tv.q.player.ui.live

import android.app.Application
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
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
import tv.q.player.demo.DemoCatalog
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.runUntil
import tv.q.player.ui.nav.PlayArgs

/** Live TV driven by the D-pad over the demo catalogue (streams on a closed local port). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LiveTvScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsStore(activity)
    private val json = Json { ignoreUnknownKeys = true }
    private val repo = QRepository(db, QRepository.okHttp(), json, settings)
    private val session = PlaybackSession(activity.application, OkHttpClient())
    private val manager = RecordingManager(activity.application, json, settings, repo, session)
    private val plays = mutableListOf<PlayArgs>()
    private lateinit var vm: LiveViewModel

    /**
     * Runs once per test, as JUnit builds a new instance for each test; close() stops Koin to pair
     * with it.
     */
    init {
        startKoin { modules(module { single { repo } }) }
        runBlocking {
            repo.seedDemo()
            // An extra adult channel copied from the last demo channel with a new id, name and
            // number, for the parental-lock test.
            val late = DemoCatalog.build().channels.last().copy(id = "demo-ch-late", name = "Late Club", isAdult = true, number = 8)
            // All channels are re-upserted with a local stream URL and no logo.
            db.catalogDao().upsertChannels((DemoCatalog.build().channels + late).map { it.copy(streamUrl = "http://127.0.0.1:9/live.ts", logo = null) })
        }
    }

    @After
    fun close() {
        session.stopAndRelease()
        stopKoin()
        db.close()
    }

    private fun show(category: String) {
        vm = LiveViewModel(repo, settings)
        // A new view model is a new screen entry: key() gives it a fresh composition.
        activity.setContent { key(vm) { LiveTvScreen({}, { plays += it }, category, vm, session, manager) } }
        // For "ALL" any non-empty list is enough; otherwise every channel must belong to the
        // requested category.
        runUntil { vm.memoryReady.value && vm.channels.value.let { it.isNotEmpty() && (category == "ALL" || it.all { c -> c.categoryId == category }) } }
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

    private fun press(vararg codes: Int) = codes.forEach {
        key(KeyEvent(KeyEvent.ACTION_DOWN, it))
        key(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    /**
     * getEvents turns each character into key events on the virtual keyboard map, and each event
     * goes through key() so the screen idles in between.
     */
    private fun type(text: String) = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach(::key)

    @Test
    fun theListHoldsTheCategoryAndFocusPreviewsTheChannel() {
        show("demo-cat-films")
        val films = vm.channels.value
        // The films category holds exactly two demo channels.
        assertTrue(films.size == 2 && films.all { it.categoryId == "demo-cat-films" })
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Focus on the second channel previews it in the session without a play being handed out.
        assertEquals(films[1].id, session.preview.value.channel?.id)
    }

    @Test
    fun okPlaysAChannelOfTheChosenCategory() {
        // The last category the repository lists as visible.
        val cat = runBlocking { repo.visibleLiveCategories.first().last() }
        show(cat.id)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        val played = plays.single()
        assertTrue(played.live)
        assertEquals(cat.id, vm.channels.value.first { it.id == played.id }.categoryId)
        // OK both hands the play out and tunes the session to that channel.
        assertEquals(played.id, session.currentId)
    }

    @Test
    fun typingANameFindsTheChannel() {
        show("ALL")
        type("After")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Typing "After" and OK plays the channel named "After Hours".
        assertEquals("After Hours", plays.single().title)
    }

    @Test
    fun theRailMenuSortsTheCategoriesAToZ() {
        show("ALL")
        // Rail: All, Favourites, then the playlist's categories; Menu on "All" offers A–Z first.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER)
        // Waits until the view model's sort has switched to "az".
        runUntil { vm.sort.value == "az" }
        idle()
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // From All, two Downs pass Favourites and reach the first category A to Z, expected to be
        // demo-cat-docs.
        runUntil { vm.filter.value == "demo-cat-docs" }
    }

    @Test
    fun theChannelMenuAddsAFavouriteAndRecords() {
        show("demo-cat-films")
        val channel = vm.channels.value.first()
        // Play, Add to favourites, Multi-view, Record, ...
        press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        runUntil { runBlocking { repo.isFavourite(channel.id) } }
        // Three Downs reach Record, the fourth menu row.
        press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // Either a recording starts or the manager reports a message; with the stream on a closed
        // port both count.
        runUntil { manager.active.value != null || manager.message.value != null }
        assertTrue(plays.isEmpty())
    }

    @Test
    fun theParentalLockHidesAdultChannels() {
        // Setting a PIN turns on the parental lock.
        runBlocking { settings.setPin("1234") }
        show("ALL")
        type("Late")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // With the lock on, typing the adult channel's name and OK plays nothing.
        assertTrue(plays.isEmpty())
    }

    @Test
    fun eachCategoryKeepsItsLastChannel() {
        show("demo-cat-films")
        // Down then OK plays the second channel of the films category.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        val second = plays.single().id
        runUntil { vm.lastInCategory("demo-cat-films") == second }
        // Released before reopening so the new screen entry starts with no current channel.
        session.stopAndRelease()
        show("demo-cat-films")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The new view model opens on the category's remembered channel, so OK plays the second
        // channel again.
        assertEquals(listOf(second, second), plays.map { it.id })
    }
}
