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
import kotlinx.coroutines.flow.first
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
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.nav.PlayArgs

/**
 * The My Q page with the D-pad, over the demo source. Pending: the page's favourite rows read the
 * `favourite_items` table (CatalogDao.observeFavouriteVod and the FAV channel flow), which nothing
 * writes, while setFavourite writes `favourites`; and the bulk picker does not get the keys (the
 * nav frame takes focus back when the overlay opens).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MyListScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(activity)
    private val json = Json { ignoreUnknownKeys = true }
    private val repo = QRepository(db, OkHttpClient(), json, store)
    private val session = PlaybackSession(activity.application, OkHttpClient())
    private val played = mutableListOf<PlayArgs>()
    private val opened = mutableListOf<String>()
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

    /** Seeds the demo source, saves the given channels and movies and shows the page. */
    private fun show(channels: Int, movies: Int): Pair<List<String>, List<String>> {
        val (ch, mv) = runBlocking {
            repo.seedDemo()
            val ch = db.catalogDao().channels("demo").take(channels).map { it.id }
            val mv = db.catalogDao().vod("demo", "MOVIE").take(movies).map { it.id }
            ch.forEach { assertTrue(repo.setFavourite(it, MediaKind.LIVE, true)) }
            mv.forEach { assertTrue(repo.setFavourite(it, MediaKind.MOVIE, true)) }
            ch to mv
        }
        val manager = RecordingManager(activity.application, json, store, repo, session)
        activity.setContent {
            MyListScreen({}, { opened += it }, { opened += it }, { played += it }, { guides++ }, repo, store, session, manager)
        }
        waitFor("the page shows its rows") { texts().contains("manage-movie") }
        return ch to mv
    }

    private fun favChannels() = runBlocking { repo.observeLiveChannels("FAV").first().map { it.id } }

    @Test
    fun rowsShowAndOpenTheGuideAMovieAndPlayAChannel() {
        val (channels, movies) = show(channels = 1, movies = 1)
        val name = runBlocking { repo.observeVod("MOVIE", "FAV").first().single().name }
        assertTrue(texts().contains(name))
        // Row 0: add-tv, add-group, manage-tv, guide, then the saved channels.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, guides)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(channels.single(), played.single().id)
        // The movies row leads with three actions.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_LEFT, 4)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(movies, opened)
    }

    @Test
    fun bulkChooseSelectsAllThenClearsAllAfterConfirmation() {
        show(channels = 0, movies = 1)
        val groups = runBlocking { repo.liveCategories.first().map { it.id } }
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

    @Test
    fun holdingAMovieRemovesItFromMyQ() {
        val (_, movies) = show(channels = 0, movies = 1)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        hold()
        waitFor("the item menu opens") { texts().contains("Remove from My Q") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the movie leaves My Q") { !runBlocking { repo.isVodFavourite(movies.single()) } }
        waitFor("the removal is reported") { ShadowToast.getTextOfLatestToast() == "Removed from My Q" }
    }

    @Test
    fun movingAChannelSavesTheOrderAndReadsItBack() {
        val (channels, _) = show(channels = 3, movies = 0)
        assertEquals(channels, favChannels())
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 4)
        hold()
        waitFor("the item menu opens") { texts().contains("Move") }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The capture runs off the main thread.
        idle(1500)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("the order is saved and read back") { ShadowToast.getTextOfLatestToast() == "Order saved" }
        assertEquals(listOf(channels[1], channels[0], channels[2]), favChannels())
    }
}
