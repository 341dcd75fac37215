/*
 * Checks GuideViewModel against an in-memory Room database seeded with the demo catalogue and its
 * EPG, polling its StateFlows rather than composing any screen. Each test builds the view model
 * directly; until() advances the Robolectric main looper in 100 ms steps with a short sleep
 * between checks so work on other threads can land, and fails after ten seconds.
 */
package tv.q.player.ui.guide

import android.app.Application
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/** The guide's view model over the demo catalogue: channels by category, programmes over the window. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GuideViewModelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: QDatabase
    private lateinit var repo: QRepository

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
        repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, SettingsStore(ctx))
        // Seeding and the EPG refresh complete before any view model exists, so programmes are
        // available from its first load.
        runBlocking { repo.seedDemo(); repo.refreshEpg(null) }
        // Cleared per test so whatever GuideEpgHold holds does not leak between tests.
        GuideEpgHold.reset()
    }

    @After
    fun tearDown() = db.close()

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Checks once more after the loop so a timeout ends in a failed assertion instead of
        // returning quietly.
        assertTrue(check())
    }

    @Test
    fun categoryChannelsAndTheirProgrammesLoad() {
        val vm = GuideViewModel(repo, SettingsStore(ctx), GuideDesk())
        until { vm.channels.value.isNotEmpty() && vm.categories.value.isNotEmpty() }
        // Channel count under the default category, kept to show that choosing a category narrows
        // the list.
        val all = vm.channels.value.size
        // At least one grid key matches a listed channel, meaning programmes have loaded for the
        // rows shown.
        until { vm.grid.value.keys.any { id -> vm.channels.value.any { it.id == id } } }

        val category = vm.categories.value.first().id
        vm.setCategory(category)
        until { vm.channels.value.isNotEmpty() && vm.channels.value.all { it.categoryId == category } }
        assertTrue(vm.channels.value.size < all)
        assertEquals(category, vm.categoryId.value)
    }

    @Test
    fun backFromThePlayerTheGuideLandsOnTheZappedChannelInItsCategory() {
        val desk = GuideDesk()
        val vm = GuideViewModel(repo, SettingsStore(ctx), desk)
        until { vm.channels.value.isNotEmpty() }
        val first = vm.channels.value.first()
        // Records the first channel and the current category as what was playing when the guide
        // opened the player.
        desk.markPlaying(first.id, vm.categoryId.value)
        // Zapped in the player to a channel of another category.
        val zapped = vm.channels.value.first { it.categoryId != null && it.categoryId != first.categoryId }
        desk.returnedFromPlayer(zapped)
        // highlightIndex is non-null only when the desk's highlighted channel id is in the list
        // now shown, so the guide has switched to the zapped channel's category and can focus it.
        until { vm.categoryId.value == zapped.categoryId && GuideDesk.highlightIndex(vm.channels.value.map { it.id }, desk.ui.value.channelId) != null }
    }
}
