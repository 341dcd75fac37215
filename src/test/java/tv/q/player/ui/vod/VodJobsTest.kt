package tv.q.player.ui.vod

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.nav.PlayArgs

/** The VOD jobs through VodViewModel over the demo catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VodJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: QDatabase
    private lateinit var repo: QRepository
    private lateinit var settings: SettingsStore

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
        settings = SettingsStore(ctx)
        repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, settings)
        // Seeded off the main thread, which stays free for whatever the seed hands to it.
        val seeded = java.util.concurrent.CompletableFuture.runAsync { runBlocking { repo.seedDemo() } }
        settle { seeded.isDone }
        seeded.get()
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

    private fun press(vararg codes: Int) = codes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    @Test
    fun movieGridFollowsTheRailCategoryAndOkOpensATitleOfIt() {
        val session = PlaybackSession(ctx as Application, OkHttpClient())
        startKoin { modules(module { single { repo }; single { settings }; single { session } }) }
        val vm = VodViewModel(repo)
        val opened = mutableListOf<String>()
        activity.setContent { MoviesScreen(onHub = {}, onOpenFilm = { opened += it }, model = vm) }
        settle { vm.items.value.isNotEmpty() }
        // Down the rail (All, Favourites, History, ...) to the demo's one movie category.
        repeat(8) { if (vm.selectedCategory.value != "demo-cat-open-films") press(KeyEvent.KEYCODE_DPAD_DOWN) }
        val category = vm.selectedCategory.value
        assertEquals("demo-cat-open-films", category)
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(category, runBlocking { vm.cachedDetail(opened.single())?.categoryId })
    }

    @Test
    fun movieDetailPlaysFromTheStartThenResumesASavedPosition() {
        val vm = VodViewModel(repo)
        val played = mutableListOf<PlayArgs>()
        val id = "demo-vod-v-sintel"
        activity.setContent { DetailScreen(id, false, { played += it }, {}, vm) }
        settle { false }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("MOVIE" to id), played.map { it.kind to it.id })
        assertEquals("start", played.single().source)
        runBlocking { repo.saveProgress(id, MediaKind.MOVIE, 600_000, 3_600_000, "Sintel", null, played[0].url, repo.progressEpoch(id)) }
        activity.setContent { DetailScreen(id, false, { played += it }, {}, VodViewModel(repo)) }
        settle { false }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(id to "", played.last().id to played.last().source)
    }

    @Test
    fun movieDetailSuggestsOtherMoviesOfItsCategory() = runBlocking {
        val vm = VodViewModel(repo)
        val movie = vm.cachedDetail("demo-vod-v-bbb")!!
        val related = vm.movieRecommendations(movie).first().map { it.id }.sorted()
        assertEquals(listOf("demo-vod-v-elephants", "demo-vod-v-sintel", "demo-vod-v-tos"), related)
        val series = vm.cachedDetail("demo-vod-woodland")!!
        assertEquals(emptyList<Any>(), vm.movieRecommendations(series).first())
    }

    @Test
    fun trailerOpensTheTrailerPageWhichHandsAnUnplayableLinkToYoutube() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(YoutubeTrailer.open(from, "https://youtu.be/dQw4w9WgXcQ", "Sintel", "movie"))
        val page = shadowOf(from).nextStartedActivity
        assertEquals(TrailerActivity::class.java.name, page.component?.className)
        val trailer = Robolectric.buildActivity(TrailerActivity::class.java, page).setup().get()
        val outside = shadowOf(trailer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        // YoutubeTrailer's id pattern is a blank literal, so no link yields a playable id.
        assertEquals("www.youtube.com", outside.data?.host)
        assertTrue(trailer.isFinishing)
    }
}
