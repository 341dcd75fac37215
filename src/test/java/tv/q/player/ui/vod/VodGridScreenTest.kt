package tv.q.player.ui.vod

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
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
import tv.q.player.data.repo.QRepository
import tv.q.player.demo.DemoCatalog
import tv.q.player.player.PlaybackSession

/** The movies and series grids driven with the D-pad over the demo catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VodGridScreenTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: QDatabase
    private lateinit var repo: QRepository
    private lateinit var settings: SettingsStore
    private lateinit var vm: VodViewModel

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
        settings = SettingsStore(ctx)
        repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, settings)
        runBlocking { repo.seedDemo() }
        val session = PlaybackSession(ctx as Application, OkHttpClient())
        startKoin { modules(module { single { repo }; single { settings }; single { session } }) }
        vm = VodViewModel(repo)
    }

    @After
    fun tearDown() {
        stopKoin()
        db.close()
    }

    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    private fun settle(done: () -> Boolean = { true }) {
        val until = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    // The grid's lists come from Room on worker threads: each step waits in real time as well.
    private fun pause() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); Thread.sleep(150) }

    private fun press(vararg codes: Int) = codes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        pause()
    }

    private val ok = KeyEvent.KEYCODE_DPAD_CENTER
    private val down = KeyEvent.KEYCODE_DPAD_DOWN
    private val menu = KeyEvent.KEYCODE_MENU

    @Test
    fun seriesGridOpensAShowAndBackLeavesTheCatalogue() {
        val opened = mutableListOf<String>()
        var left = 0
        activity.setContent { SeriesScreen(onHub = {}, onOpen = { opened += it }, model = vm, onBrowse = { left++ }) }
        settle { vm.items.value.isNotEmpty() && vm.items.value.all { it.kind == MediaKind.SERIES } }
        pause()
        press(ok, ok)
        assertEquals(MediaKind.SERIES, runBlocking { vm.cachedDetail(opened.single())?.kind })
        press(KeyEvent.KEYCODE_BACK)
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
        val favouriteMovies = { vm.items.value.count { runBlocking { repo.isFavourite(it.id) } } }
        settle { favouriteMovies() == 1 }
        assertEquals(1, favouriteMovies())
        // Sort: Playlist, Newest, Recently added, A–Z, Z–A, Highest rated.
        press(menu, down, down, ok, down, down, down, down, ok, ok)
        assertEquals("demo-vod-v-tos", opened.last())
        press(menu, down, down, ok, down, down, down, ok, ok)
        assertEquals("demo-vod-v-bbb", opened.last())
    }

    @Test
    fun movingACategoryDownSavesTheManualOrder() {
        val more = DemoCatalog.build().categories.first { it.kind == "MOVIE" }.copy(id = "demo-cat-more", remoteId = "more", name = "More films", sortOrder = 1)
        runBlocking { db.catalogDao().upsertCategories(listOf(more)) }
        // The grid cursor another test held (a title it opened) is process-wide; start on the rail.
        VodBrowseHold.save(false, null)
        activity.setContent { MoviesScreen(onHub = {}, onOpenFilm = {}, model = vm) }
        settle { vm.categories.value.size == 2 }
        pause()
        val rail = vm.categories.value.map { it.id }
        // Rail: All, Favourites, History, then the two; Move is first on the category's menu.
        press(down, down, down, menu, ok, down, ok)
        val key = runBlocking { VodFilterActions(repo, settings).current("MOVIE")!!.key() }
        val stored = { field: String -> runBlocking { settings.vodCategoryPreference(key, field).first() } }
        settle { stored("mode") == "manual" }
        assertEquals("manual", stored("mode"))
        assertEquals(rail.reversed(), VodCategoryFilters.decode(stored("manual")))
    }
}
