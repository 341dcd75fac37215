/*
 * VodGridPage sets up what every VOD grid test shares. It provides an in-memory database seeded
 * with the demo catalogue, a cleared preferences DataStore, a reset VodBrowseHold, Koin singles
 * for the repository, settings and playback session, and a fresh VodViewModel. Subclasses compose
 * a screen on the lazily built activity, wait with settle until a condition on the view model
 * holds, and send keys with press, which waits after each key. VodGridScreenTest uses this to open
 * a show from the series grid, leave with Back, and use a movie's item menu to add a favourite and
 * sort the grid.
 */
package tv.q.player.ui.vod

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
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
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.prefs.dataStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession

/** The movies and series grids driven with the D-pad over the demo catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class VodGridPage {
    protected val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * lateinit because setUp rebuilds each of these for every test, after tearDown has closed the
     * previous database and stopped Koin.
     */
    protected lateinit var db: QDatabase
    protected lateinit var repo: QRepository
    protected lateinit var settings: SettingsStore
    protected lateinit var vm: VodViewModel

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
        settings = SettingsStore(ctx)
        repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, settings)
        // The settings and the grid cursor are process-wide: each test starts on the rail with none stored.
        runBlocking { ctx.dataStore.edit { it.clear() }; repo.seedDemo() }
        VodBrowseHold.save(false, null)
        val session = PlaybackSession(ctx as Application, OkHttpClient())
        // Registers the same instances the tests read. stopKoin in tearDown lets the next setUp
        // start Koin again.
        startKoin { modules(module { single { repo }; single { settings }; single { session } }) }
        vm = VodViewModel(repo)
    }

    @After
    fun tearDown() {
        stopKoin()
        db.close()
    }

    /**
     * Built on first use, so a test that never composes anything creates no activity.
     */
    protected val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    /**
     * Each round idles 350 ms of looper time and sleeps 20 ms, until done holds or 5 s of wall
     * time pass. It returns silently on timeout, so tests assert afterwards. The default stops
     * after one round, and settle { false } always runs the full 5 s.
     */
    protected fun settle(done: () -> Boolean = { true }) {
        val until = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    // The grid's lists come from Room on worker threads: each step waits in real time as well.
    protected fun pause() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); Thread.sleep(150) }

    protected fun press(vararg codes: Int) = codes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        pause()
    }

    /**
     * Short names for the key codes used in press sequences.
     */
    protected val ok = KeyEvent.KEYCODE_DPAD_CENTER
    protected val down = KeyEvent.KEYCODE_DPAD_DOWN
    protected val menu = KeyEvent.KEYCODE_MENU
}

class VodGridScreenTest : VodGridPage() {
    @Test
    fun seriesGridOpensAShowAndBackLeavesTheCatalogue() {
        val opened = mutableListOf<String>()
        var left = 0
        // onBrowse counts how often Back leaves the catalogue.
        activity.setContent { SeriesScreen(onHub = {}, onOpen = { opened += it }, model = vm, onBrowse = { left++ }) }
        // Waits until the grid holds only series, not just any items.
        settle { vm.items.value.isNotEmpty() && vm.items.value.all { it.kind == MediaKind.SERIES } }
        pause()
        // The first OK enters the grid from the rail, and the second opens the focused show.
        press(ok, ok)
        // The opened id must resolve to a cached detail of kind SERIES.
        assertEquals(MediaKind.SERIES, runBlocking { vm.cachedDetail(opened.single())?.kind })
        press(KeyEvent.KEYCODE_BACK)
        // One Back from the grid calls onBrowse exactly once.
        assertEquals(1, left)
    }

    @Test
    fun itemMenuAddsTheTitleToMyListAndSortsTheGrid() {
        val opened = mutableListOf<String>()
        activity.setContent { MoviesScreen(onHub = {}, onOpenFilm = { opened += it }, model = vm) }
        settle { vm.items.value.isNotEmpty() }
        pause()
        // Into the grid; the menu of a movie: Play, My List, Sort.
        press(ok, menu, down, ok)
        // Counts favourites among the items currently in the grid. isFavourite suspends, so each
        // item is checked under runBlocking.
        val favouriteMovies = { vm.items.value.count { runBlocking { repo.isFavourite(it.id) } } }
        settle { favouriteMovies() == 1 }
        assertEquals(1, favouriteMovies())
        // Sort: Playlist, Newest, Recently added, A–Z, Z–A, Highest rated.
        press(menu, down, down, ok, down, down, down, down, ok, ok)
        assertEquals("demo-vod-v-tos", opened.last())
        // The same path with three Downs reaches A–Z, whose first title must be demo-vod-v-bbb.
        press(menu, down, down, ok, down, down, down, ok, ok)
        assertEquals("demo-vod-v-bbb", opened.last())
    }
}
