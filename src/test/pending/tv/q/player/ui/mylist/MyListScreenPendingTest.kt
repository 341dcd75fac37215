package tv.q.player.ui.mylist

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.room.Room
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.PlayArgs

/**
 * Pending (not compiled): bulk choose. Select all is saved in some runs and not in others (the
 * picker shows its entries, but its OK sometimes changes nothing); cause not found. The other My Q
 * jobs stand in src/test/java as MyList*ScreenTest classes over MyListPageDriver.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MyListScreenPendingTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(activity)
    private val json = Json { ignoreUnknownKeys = true }
    private val repo = QRepository(db, OkHttpClient(), json, store)
    private val session = PlaybackSession(activity.application, OkHttpClient())
    private val played = mutableListOf<PlayArgs>()
    private val opened = mutableListOf<String>()
    private val openedSeries = mutableListOf<String>()
    private val categories = mutableListOf<Category>()
    private val hubs = mutableListOf<Hub>()
    private var guides = 0

    @After
    fun stop() = db.close()

    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun nodes(v: View = activity.window.decorView): List<SemanticsNode> =
        if (v is RootForTest) all(v.semanticsOwner.unmergedRootSemanticsNode)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { nodes(g.getChildAt(it)) } }.orEmpty()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun waitFor(what: String, check: () -> Boolean) {
        repeat(100) { if (check()) return; idle(100) }
        assertTrue("$what; on screen: ${texts()}", false)
    }

    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
        activity.dispatchKeyEvent(KeyEvent(0L, 0L, action, code, repeat))
        idle(100)
    }

    private fun press(code: Int, times: Int = 1) = repeat(times) {
        key(code)
        key(code, KeyEvent.ACTION_UP)
    }

    private fun hold() {
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
    }

    /** Seeds the demo source, saves the given channels, movies and series and shows the page. */
    private fun show(channels: Int, movies: Int, series: Int = 0): Pair<List<String>, List<String>> {
        val (ch, mv) = runBlocking {
            repo.seedDemo()
            val ch = db.catalogDao().channels("demo").take(channels).map { it.id }
            val mv = db.catalogDao().vod("demo", "MOVIE").take(movies).map { it.id }
            val sr = db.catalogDao().vod("demo", "SERIES").take(series).map { it.id }
            ch.forEach { assertTrue(repo.setFavourite(it, MediaKind.LIVE, true)) }
            mv.forEach { assertTrue(repo.setFavourite(it, MediaKind.MOVIE, true)) }
            sr.forEach { assertTrue(repo.setFavourite(it, MediaKind.SERIES, true)) }
            ch to (mv + sr)
        }
        val manager = RecordingManager(activity.application, json, store, repo, session)
        activity.setContent {
            MyListScreen(
                { hubs += it }, { opened += it }, { openedSeries += it }, { played += it }, { guides++ },
                repo, store, session, manager, { categories += it },
            )
        }
        waitFor("the page shows its rows") { texts().contains("manage-movie") }
        return ch to mv
    }

    /** The first value of [flow] that passes [ok], read off the main thread while the looper runs. */
    private fun <T> read(flow: Flow<T>, ok: (T) -> Boolean = { true }): T {
        var value: T? = null
        CoroutineScope(Dispatchers.IO).launch { value = flow.first(ok) }
        waitFor("the flow gives a value") { value != null }
        return value!!
    }

    private fun favMovies() = read(repo.observeVod("MOVIE", "FAV")) { it.size == 3 }.map { it.id }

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
