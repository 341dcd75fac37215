/*
 * Renders DetailScreen for the demo series over an in-memory database seeded with the demo
 * catalogue, drives it with key events, and records each PlayArgs the screen hands to its play
 * callback. The first pass plays an episode picked from the season list. The test then saves
 * progress on another episode and composes the screen again, and the first action must now resume
 * that episode. Each press and each new composition waits through settle, because Room delivers
 * data on worker threads while the UI runs on Robolectric's main looper.
 */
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
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.PlayArgs

/** A series' detail page: season and episode lists, play an episode, resume the one last watched. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SeriesDetailScreenTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
    private val repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, SettingsStore(ctx))
    /**
     * Built lazily, so the activity exists only once a test first uses it.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @After
    fun tearDown() = db.close()

    /**
     * Sends a full down-and-up pair for each key code, as a remote would, then settles before the
     * next key.
     */
    private fun press(vararg codes: Int) = codes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    // The episodes and progress come from Room on worker threads: wait in real time as well.
    private fun settle() {
        // Eight rounds of 150 ms of looper time plus 150 ms of wall time, about 1.2 s of each, so
        // worker-thread queries can finish and post back.
        repeat(8) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); Thread.sleep(150) }
    }

    @Test
    fun anEpisodePlaysFromItsSeasonAndResumeTakesTheLastWatched() {
        runBlocking { repo.seedDemo() }
        val played = mutableListOf<PlayArgs>()
        val id = "demo-vod-woodland"
        // true here for the series, where VodJobsTest passes false for a movie. The play callback
        // records every request.
        activity.setContent { DetailScreen(id, true, { played += it }, {}, VodViewModel(repo)) }
        settle()
        // Down to the seasons, OK opens season 1's episodes, Down to the second, OK plays it.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // The kind is compared as text, and the id pins season 1, episode 2.
        assertEquals(listOf("EPISODE" to "demo-ep-woodland-1-2"), played.map { it.kind to it.id })
        // An episode play carries the id of its series.
        assertEquals(id, played.single().seriesId)
        val third = "demo-ep-woodland-1-3"
        // Saves 300 000 of 600 000 on episode 3, half way through, using the epoch the repository
        // currently holds for that episode.
        runBlocking { repo.saveProgress(third, MediaKind.EPISODE, 300_000, 600_000, "Elephants Dream", null, "", repo.progressEpoch(third)) }
        // A new VodViewModel, so the detail is loaded again with the saved progress.
        activity.setContent { DetailScreen(id, true, { played += it }, {}, VodViewModel(repo)) }
        settle()
        // The first action is now Resume.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Resume plays episode 3 with an empty source, while a first movie play in VodJobsTest
        // carries "start".
        assertEquals(third to "", played.last().id to played.last().source)
    }
}
