/*
 * Base for the My Q screen tests. Each instance builds a Robolectric ComponentActivity, an
 * in-memory Room database, a settings store and a QRepository, then composes MyListScreen with
 * callbacks that record every navigation request into lists and a counter for the tests to assert
 * on. Keys go through the activity's dispatchKeyEvent. idle advances the main looper in 50 ms
 * steps and forces a layout pass, so waitFor can poll the semantics texts until a condition holds.
 * show seeds the data and saves favourites before it composes the page, and the After step
 * destroys the activity before it closes the database.
 */
package tv.q.player.ui.mylist

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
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
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.PlayArgs

/** Shows the My Q page over the demo source and drives it with the D-pad; each *ScreenTest class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
abstract class MyListPageDriver {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    protected val activity = controller.get()
    /**
     * allowMainThreadQueries lets the blocking DAO reads made directly by show and the tests pass
     * Room's main-thread check.
     */
    protected val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(activity)
    private val json = Json { ignoreUnknownKeys = true }
    protected val repo = QRepository(db, OkHttpClient(), json, store)
    private val session = PlaybackSession(activity.application, OkHttpClient())
    protected val played = mutableListOf<PlayArgs>()
    protected val opened = mutableListOf<String>()
    protected val openedSeries = mutableListOf<String>()
    protected val categories = mutableListOf<Category>()
    protected val hubs = mutableListOf<Hub>()
    protected var guides = 0

    @After
    fun stop() {
        // The page's composition ends before its database closes.
        controller.pause().stop().destroy()
        db.close()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    protected fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Robolectric draws no frames, so the layout pass that a frame runs (where lazy rows
        // compose their items) runs here.
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /**
     * Walks the view tree depth first and collects each view that is a Compose root, without
     * descending into a root; a view that is neither a root nor a group yields nothing.
     */
    private fun roots(v: View = activity.window.decorView): List<RootForTest> =
        if (v is RootForTest) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()

    /**
     * Flattens each root's unmerged semantics tree, parent before children, so texts sees the Text
     * of every node and not merged labels.
     */
    private fun nodes(): List<SemanticsNode> = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    protected fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    // Generous: on a loaded two-core machine the page has been seen still loading after 20 s.
    protected fun waitFor(what: String, check: () -> Boolean) {
        // Up to 400 polls separated by idle(100), about 40 s of real sleep in all; on timeout the
        // failure message lists the texts on screen.
        repeat(400) { if (check()) return; idle(100) }
        assertTrue("$what; on screen: ${texts()}", false)
    }

    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
        // The event has zero down and event times, and repeat is its repeat count, which hold sets
        // to 1 so the key reads as held.
        activity.dispatchKeyEvent(KeyEvent(0L, 0L, action, code, repeat))
        idle(100)
    }

    /**
     * A full press is a down then an up, each followed by 100 ms of idle.
     */
    protected fun press(code: Int, times: Int = 1) = repeat(times) {
        key(code)
        key(code, KeyEvent.ACTION_UP)
    }

    /**
     * Down, a repeated down, then up, so the page sees a held OK and not a plain click.
     */
    protected fun hold() {
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
    }

    /** Seeds the demo source, saves the given channels, movies and series and shows the page. */
    protected fun show(channels: Int, movies: Int, series: Int = 0): Pair<List<String>, List<String>> {
        // Seeds the data, takes the first N ids of each kind in DAO order and saves each one as a
        // favourite, failing the test if any save returns false. Movies and series come back
        // together as the second value.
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
        compose()
        // The text manage-movie is the sign that the rows have composed.
        waitFor("the page shows its rows") { texts().contains("manage-movie") }
        return ch to mv
    }

    /** Shows the page over what the repository holds now. */
    protected fun compose() {
        val manager = RecordingManager(activity.application, json, store, repo, session)
        activity.setContent {
            MyListScreen(
                { hubs += it }, { opened += it }, { openedSeries += it }, { played += it }, { guides++ },
                repo, store, session, manager, { categories += it },
            )
        }
    }

    /** The first value of [flow] that passes [ok], read off the main thread while the looper runs. */
    protected fun <T> read(flow: Flow<T>, ok: (T) -> Boolean = { true }): T {
        // Collects on the IO dispatcher so the main looper stays free for idle. value stays null
        // until first(ok) returns, so a flow whose matching value is null never ends the wait.
        var value: T? = null
        CoroutineScope(Dispatchers.IO).launch { value = flow.first(ok) }
        waitFor("the flow gives a value") { value != null }
        return value!!
    }

    /**
     * Waits until exactly three favourite movies are listed, so it suits only tests that save
     * three movies.
     */
    protected fun favMovies() = read(repo.observeVod("MOVIE", "FAV")) { it.size == 3 }.map { it.id }
}
