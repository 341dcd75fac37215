/*
 * Calls rootHub directly on a bare NavHost whose routes have empty bodies, and reads the current
 * route to see where each hub leads. Without the premium flag, both Movies and Series go to
 * premium. Once PremiumAccess remembers premium in the activity's files folder, Series reaches its
 * own route. The test then checks that qRootLeaveVodHandler returns home and leaves only the movie
 * category in the repository's vodCategories.
 */
package tv.q.player.ui.vod

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.MainActivity
import tv.q.player.account.PremiumAccess
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.nav.qRootLeaveVodHandler
import tv.q.player.ui.nav.rootHub

/** The Movies and Series hubs stay behind Premium; leaving the series grid returns home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VodCatalogueGateScreenTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun tearDown() = db.close()

    /**
     * Three 100 ms looper steps let navigation and launched coroutines run. There is no wall-clock
     * wait here.
     */
    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun withoutPremiumMoviesAndSeriesOpenThePremiumPage() {
        val repo = QRepository(db, OkHttpClient(), Json, SettingsStore(ctx))
        // Built but not set up. It is used only as rootHub's activity argument and for its files
        // folder.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        // Hosts the NavHost, so nav is assigned before rootHub is called.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var nav: NavHostController
        host.setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                // Each route has an empty body, because only the destination reached is checked.
                listOf("home", "premium", "movies?category={category}", "series?category={category}").forEach { composable(it) {} }
            }
        }
        settle()
        val session = PlaybackSession(ctx as Application, OkHttpClient())
        val desk = GuideDesk()
        // Calls rootHub with a fresh MainScope each time and settles afterwards. The same desk is
        // passed for both GuideDesk parameters.
        val hub = { h: Hub -> rootHub(main, nav, MainScope(), session, desk, desk, repo, h); settle() }
        hub(Hub.Movies)
        assertEquals("premium", nav.currentDestination?.route)
        // Popping returns to home before the next hub is tried.
        nav.popBackStack()
        hub(Hub.Series)
        assertEquals("premium", nav.currentDestination?.route)
        nav.popBackStack()

        // Only test code sets the premium flag.
        PremiumAccess.remember(main.filesDir, true)
        hub(Hub.Series)
        // The destination reports its registered pattern, so the query placeholder is compared
        // literally.
        assertEquals("series?category={category}", nav.currentDestination?.route)
        runBlocking { repo.seedDemo() }
        val cats = runBlocking { repo.observePlaylistCategories("demo").first() }
        // Puts the series categories first, then the movie categories.
        repo.replaceVodCategoriesForTest(cats.filter { it.kind.name == "SERIES" } + cats.filter { it.kind.name == "MOVIE" })
        // The handler is built and then invoked at once by the trailing ().
        qRootLeaveVodHandler(nav, main, MainScope(), session, desk, desk, repo)()
        settle()
        assertEquals("home", nav.currentDestination?.route)
        // Leaving the series grid keeps only demo-cat-open-films, the demo's movie category.
        assertEquals(listOf("demo-cat-open-films"), repo.vodCategories.value.map { it.id })
    }
}
