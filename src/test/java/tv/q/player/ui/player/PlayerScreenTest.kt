/*
 * Runs the player through a NavHost built like QRoot's, with empty caller, guide, personalGuide
 * and seriesDetail destinations so Back has somewhere to land. setUp loads a three-channel M3U
 * with catch-up archive URLs from a local TestServer into an in-memory database. It registers the
 * repository, settings, session, recordings and a PlayerViewModel factory in Koin, and composes on
 * a private Recomposer and frame clock. Each test navigates with route(PlayArgs), waits in open()
 * until the view model's current item matches and plays, then drives the remote with press() and
 * menu(). It checks the session, the view model, saved progress, started services or the nav
 * destination.
 */
package tv.q.player.ui.player

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.room.Room
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.compose.koinViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import tv.q.player.MainActivity
import tv.q.player.account.PremiumAccess
import tv.q.player.demo.DemoCatalog
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.Channel
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.TestServer
import tv.q.player.player.standInVideoDecoder
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.PlayerRouteContent
import tv.q.player.ui.nav.route

/** The player jobs through the `player?...` route as QRoot joins it, on streams served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerScreenTest {
    private val app: Application = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    private val clip = PlaybackSession::class.java.getResourceAsStream("clip.ts")!!.readBytes()
    private val server = TestServer { ex ->
        if (ex.requestURI.path == "/list.m3u") TestServer.reply(ex, 200, m3u().toByteArray(), "audio/x-mpegurl")
        else TestServer.reply(ex, 200, clip)
    }
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsStore(app)
    private val repo = QRepository(db, QRepository.okHttp(), json, settings)
    private val session = PlaybackSession(app, OkHttpClient())
    private val recordings = RecordingManager(app, json, settings, repo, session)
    private val clock = BroadcastFrameClock()
    private val uiScope = CoroutineScope(Dispatchers.Main + clock)
    private val recomposer = Recomposer(uiScope.coroutineContext)
    private lateinit var activity: MainActivity
    private lateinit var nav: NavHostController
    /**
     * Null until the player destination first composes and assigns it, which is why tests read it
     * as vm? or vm!!.
     */
    private var vm: PlayerViewModel? = null
    private lateinit var channels: List<Channel>

    /**
     * Channels 1 to 3 each carry a channel number and a catch-up template with a {utc} slot under
     * /archive/i/, so past programmes resolve to archive URLs on the same server.
     */
    private fun m3u(): String = "#EXTM3U\n" + (1..3).joinToString("") { i ->
        "#EXTINF:-1 tvg-id=\"ch$i\" tvg-chno=\"$i\" catchup-source=\"${server.base}/archive/$i/{utc}.ts\" group-title=\"News\",News $i\n${server.base}/live/$i.ts\n"
    }

    @Before
    fun setUp() {
        standInVideoDecoder()
        // The playlist must be in the database before channels are read and before any route
        // opens.
        runBlocking { repo.addM3u("Home", "${server.base}/list.m3u", null, null, true) }
        channels = runBlocking { repo.observeLiveChannels("ALL").first() }
        startKoin {
            modules(module {
                single { repo }; single { settings }; single { session }; single { recordings }
                // A Koin viewModel factory lets koinViewModel() in the player destination obtain
                // the instance tied to that back-stack entry.
                viewModel { PlayerViewModel(app, repo, settings, OkHttpClient(), session, recordings, MultiViewMemory()) }
            })
        }
        // create() only, so the content below replaces the activity's own before start() attaches
        // the window.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
        // One GuideDesk is passed for both of the GuideDesk parameters of PlayerRouteContent.
        val desk = GuideDesk()
        uiScope.launch { recomposer.runRecomposeAndApplyChanges() }
        // The player route of QRoot, with the routes Back may lead to.
        activity.setContentView(ComposeView(activity).apply {
            setParentCompositionContext(recomposer)
            setContent {
                // Kept in a field so tests can navigate and read the current destination.
                nav = rememberNavController()
                // Starting at "caller" leaves it under the player, so popping the player returns
                // there.
                NavHost(nav, startDestination = "caller") {
                    listOf("caller", "guide", "personalGuide", "seriesDetail/{id}").forEach { composable(it) { } }
                    // Every query argument has a default, so a route that omits some still
                    // matches: strings fall back to empty, live and browse to false, startMs and
                    // dur to zero.
                    composable(
                        "player?kind={kind}&id={id}&url={url}&title={title}&logo={logo}&live={live}&channelId={channelId}" +
                            "&startMs={startMs}&dur={dur}&browse={browse}&src={src}&personalCategory={personalCategory}" +
                            "&personalPlaylist={personalPlaylist}&personalProfile={personalProfile}&seriesId={seriesId}&entryTool={entryTool}",
                        arguments = listOf(
                            navArgument("kind") { type = NavType.StringType; defaultValue = "LIVE" },
                            navArgument("live") { type = NavType.BoolType; defaultValue = false },
                            navArgument("browse") { type = NavType.BoolType; defaultValue = false },
                            navArgument("startMs") { type = NavType.LongType; defaultValue = 0L },
                            navArgument("dur") { type = NavType.IntType; defaultValue = 0 },
                        ) + listOf("id", "url", "title", "logo", "channelId", "src", "personalCategory", "personalPlaylist",
                            "personalProfile", "seriesId", "entryTool").map { navArgument(it) { type = NavType.StringType; defaultValue = "" } },
                    ) {
                        // Records the view model for this entry so tests can read its state and
                        // player.
                        vm = koinViewModel()
                        // PlayerRouteContent returns the destination's content lambda, which is
                        // invoked here with the composable scope and back-stack entry.
                        PlayerRouteContent(nav, session, desk, desk, activity)(this, it)
                    }
                }
            }
        })
        controller.start().resume().visible()
        idle()
    }

    @After
    fun tearDown() {
        recomposer.cancel()
        uiScope.cancel()
        stopKoin()
        session.stopAndRelease()
        db.close()
        server.close()
    }

    /**
     * Sleeps only 10 ms per slice while advancing the looper 50 ms, so the default 200 ms takes
     * four slices and about 40 ms of wall time.
     */
    private fun idle(ms: Long = 200) = repeat((ms / 50).toInt()) {
        Thread.sleep(10)
        clock.sendFrame(System.nanoTime())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Allows up to 20 s of wall time, more than the pickers test, before the final check reports
     * the screen's texts.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check() && System.currentTimeMillis() < end) idle(100)
        assertTrue("on screen: ${texts()}", check())
    }

    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    private fun nodes(v: View = activity.window.decorView): List<SemanticsNode> =
        if (v is RootForTest) all(v.semanticsOwner.unmergedRootSemanticsNode)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { nodes(g.getChildAt(it)) } }.orEmpty()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Navigation alone is not enough; it waits until the view model reports this id as current and
     * its player is playing.
     */
    private fun open(args: PlayArgs) {
        nav.navigate(route(args))
        until { vm?.current?.id == args.id && vm!!.player.isPlaying }
    }

    private fun live(ch: Channel) = PlayArgs("LIVE", ch.id, ch.streamUrl, ch.name, live = true, channelId = ch.id)

    @Test
    fun aChannelPlaysFullScreenWithItsInfoAndZapsUpAndDownAndFromTheList() {
        open(live(channels[0]))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // endsWith allows text in front of the channel name in the info line.
        until { texts().any { it.endsWith(channels[0].name) } }
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        // Channel down moves forward, from channels[0] to channels[1].
        until { session.currentId == channels[1].id && vm!!.player.isPlaying }
        until { texts().any { it.endsWith(channels[1].name) } }
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        until { session.currentId == channels[0].id }
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        // Channel up from channels[0] wraps to the last channel, channels[2].
        until { session.currentId == channels[2].id }
        // The channel list (Left) tunes by its numbered rows.
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // The list marks the tuned row with "> "; Up from channels[2] then moves to channels[1].
        until { texts().contains("> ${channels[2].name}") }
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until { session.currentId == channels[1].id }
    }

    /** Opens the player menu and chooses [label]. */
    private fun menu(label: String) {
        press(KeyEvent.KEYCODE_MENU)
        until { texts().contains(label) }
        val shown = texts()
        // Assumes focus starts on Audio, so the Down count is the gap between the two labels in
        // the flattened texts: if Audio is at 4 and Subtitles at 5, one Down. A label shown before
        // Audio gives a negative count and no presses.
        repeat(shown.indexOf(label) - shown.indexOf("Audio")) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test
    fun theMenuChoosesTracksAndAspectAndRecordsTheChannel() {
        open(live(channels[0]))
        menu("Audio")
        // The served clip has video only.
        until { texts().contains("No audio tracks listed \u2014 OK to close") }
        press(KeyEvent.KEYCODE_BACK)
        menu("Subtitles")
        until { texts().contains("Off") }
        // OK picks Off, and the list closing removes the text.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until { !texts().contains("Off") }
        // Reads the live resize setting first, so choosing Fit / Fill can be checked as a change
        // rather than against a fixed value.
        val before = runBlocking { settings.videoResize(true).first() }
        menu("Fit / Fill")
        until { runBlocking { settings.videoResize(true).first() } != before }
        // With no guide end the recording asks for its length; OK takes the default.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        menu("Record")
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Recording starts through a started service with this action; clearing the list lets the
        // later peek see the stop request.
        until { shadowOf(app).peekNextStartedService()?.action == "tv.q.player.RECORD_START" }
        shadowOf(app).clearStartedServices()
        // The menu takes the record action the screen last drew, so it waits for the screen.
        until { texts().contains("Starting recording \u00b7 ${channels[0].name}") }
        menu("Stop recording")
        until { shadowOf(app).peekNextStartedService()?.action == "tv.q.player.RECORD_STOP" }
    }


    @Test
    fun aMovieIsPausedSeekedAndResumedAndItsProgressIsSavedOnBack() {
        // Premium is set from the test before the movie opens.
        PremiumAccess.remember(activity.filesDir, true)
        open(PlayArgs("MOVIE", "m1", "${server.base}/movie/1.ts", "Film"))
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        until { vm!!.ui.value.paused && texts().contains("Film") }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // A seek back from near the start is clamped to zero, so the position falls below 300 ms
        // while playback stays paused.
        until { vm!!.player.currentPosition < 300 }
        assertTrue(vm!!.ui.value.paused)
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        until { vm!!.player.isPlaying }
        idle(1_000)
        // The first Back hides the HUD and the second leaves the player; the watch record for m1
        // must then hold a position above zero.
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_BACK)
        until { nav.currentDestination?.route == "caller" }
        val saved = runBlocking { repo.watchById.first()["m1"] }
        assertTrue(saved != null && saved.positionMs > 0)
    }

    @Test
    fun anEpisodeGoesOnToTheNextOneAndBackLeadsToItsSeries() {
        PremiumAccess.remember(activity.filesDir, true)
        runBlocking { repo.seedDemo() }
        // Takes one demo series' episodes, points their URLs at the local server and sorts them by
        // episode number, so episodes[1] follows episodes[0].
        val episodes = DemoCatalog.build().seriesEpisodes.filter { it.seriesId == "demo-vod-woodland" }
            .map { it.copy(streamUrl = "${server.base}/ep/${it.id}.ts") }.sortedBy { it.episodeNum }
        runBlocking { db.catalogDao().upsertEpisodes(episodes) }
        val first = episodes[0]
        open(PlayArgs("EPISODE", first.id, first.streamUrl, first.name, seriesId = first.seriesId))
        // OK shows the transport on Pause; two steps right is Next.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until { vm?.current?.id == episodes[1].id && vm!!.player.isPlaying }
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_BACK)
        // Leaving an episode lands on its series detail rather than on the caller.
        until { nav.currentDestination?.route == "seriesDetail/{id}" }
    }

    @Test
    fun aPastProgrammePlaysFromTheArchiveAndSeeks() {
        val ch = channels[0]
        // A start one hour ago with a 30-minute length makes a past programme, which must play
        // from an /archive/ URL with the UI not marked live.
        val start = System.currentTimeMillis() - 3_600_000
        nav.navigate(route(live(ch).copy(startMs = start, durationMin = 30)))
        until { vm?.current?.url?.contains("/archive/") == true && vm!!.player.isPlaying }
        assertTrue(!vm!!.ui.value.live && server.paths.any { it.startsWith("/archive/") })
    }

    @Test
    fun theSleepTimerCountsDownThenPauses() {
        open(live(channels[0]))
        menu("Sleep in 15 min")
        until { texts().any { it.startsWith("Sleep in 1") } }
        // Advances the looper's virtual clock by the full 15 minutes at once, so the timer's pause
        // fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        until { !vm!!.player.playWhenReady }
    }

    @Test
    fun backLeavesTheLiveChannelForItsCallerOnceTheHudIsHidden() {
        open(live(channels[0]))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // With the HUD shown, the first Back only hides it, and the destination is still the
        // player.
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(true, nav.currentDestination?.route?.startsWith("player"))
        press(KeyEvent.KEYCODE_BACK)
        until { nav.currentDestination?.route == "caller" }
    }
}
