/*
 * Exercises SearchViewModel on its own and inside SearchScreen, over a repository seeded with the
 * demo catalogue in a fresh in-memory database for each test. settle advances the paused main
 * looper in 350 ms jumps until a condition holds or five seconds of real time pass, which carries
 * queries past their debounce. The screen tests build one ComponentActivity lazily and type with
 * hardware key events. They read the outcome from the view model, the repository or the view tree.
 */
package tv.q.player.ui.search

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.PlayArgs

/** The search jobs through SearchViewModel over the demo catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: QDatabase
    private lateinit var repo: QRepository

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
        repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, SettingsStore(ctx))
        // Seeding runs before any view model exists, so every test starts from the same catalogue.
        runBlocking { repo.seedDemo() }
    }

    @After
    fun tearDown() = db.close()

    /**
     * Idles first and checks afterwards, so even settle { true } runs one 350 ms step plus a 20 ms
     * sleep; after five seconds without a match it returns quietly and leaves the failure to the
     * asserts.
     */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    @Test
    fun typedQueryFindsMoviesAfterTheDebounce() {
        val vm = SearchViewModel(repo)
        // The query alone yields no result; settle has to carry the looper past the debounce
        // before loading clears.
        vm.query("sintel")
        settle { !vm.loading }
        assertFalse(vm.failed)
        assertEquals(listOf("Sintel"), vm.result.vod.map { it.name })
    }

    /**
     * Lazy, so the test that uses only the view model never builds an activity.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle { true }
    }

    @Test
    fun typedKeysFindAMovieThatOkOpensAndRemembersTheQuery() {
        val vm = SearchViewModel(repo)
        val opened = mutableListOf<String>()
        activity.setContent { SearchScreen({}, { _: PlayArgs -> }, { opened += it }, {}, vm = vm) }
        settle { true }
        // Types sintel one key at a time, with one settle step after each.
        listOf(KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_L).forEach(::press)
        settle { vm.result.movies.isNotEmpty() && !vm.loading }
        // Only films match: the channel and programme lists stay empty.
        assertEquals(emptyList<Any>(), vm.result.channels + vm.result.programmes)
        // Down moves focus onto the first result, and OK opens it, passing its id to the third
        // callback.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("demo-vod-v-sintel"), opened)
        // Opening a result records the query; the wait covers the history write before the
        // repository is read.
        settle { vm.history.value.isNotEmpty() }
        assertEquals(listOf("sintel"), runBlocking { repo.searchHistory.first() })
    }

    @Test
    fun typedQueryShowsInTheFieldAndOkAsksForTheKeyboard() {
        activity.setContent { SearchScreen({}, {}, {}, {}, vm = SearchViewModel(repo)) }
        settle { true }
        listOf(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_H).forEach(::press)
        // Walks the view tree depth first for the first EditText, which is where the typed letters
        // land.
        fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        assertEquals("north", field(activity.window.decorView)?.text.toString())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // OK on the field must raise the soft keyboard, as the shadow InputMethodManager reports.
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun menuOnARecentSearchRemovesIt() {
        // Two saved searches, so the history shows two entries before one is removed.
        runBlocking { repo.recordSearch("sintel"); repo.recordSearch("news") }
        val vm = SearchViewModel(repo)
        activity.setContent { SearchScreen({}, {}, {}, {}, vm = vm) }
        settle { vm.history.value.size == 2 }
        // Down reaches a recent search, Menu opens its menu, and OK takes the focused item.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_MENU)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        settle { vm.history.value.size < 2 }
        assertEquals(1, runBlocking { repo.searchHistory.first() }.size)
    }
}
