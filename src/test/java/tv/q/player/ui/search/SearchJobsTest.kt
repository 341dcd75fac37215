package tv.q.player.ui.search

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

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
        runBlocking { repo.seedDemo() }
    }

    @After
    fun tearDown() = db.close()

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
        vm.query("sintel")
        settle { !vm.loading }
        assertFalse(vm.failed)
        assertEquals(listOf("Sintel"), vm.result.vod.map { it.name })
    }
}
