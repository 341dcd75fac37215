/*
 * Drives PlayerScreen directly inside MainActivity, with one hand-built PlayerViewModel and its
 * repository, session, recording manager, settings and in-memory database. A local TestServer
 * returns a three-channel M3U for /list.m3u and the clip bytes for every other path, so all
 * streams play the same clip. show() starts Koin, replaces the activity content with a ComposeView
 * on a private Recomposer and frame clock, and returns a MutableState whose changes re-render the
 * screen with new PlayArgs. Tests press keys through the activity and poll with until() while
 * idle() ticks frames and the looper. tearDown cancels composition before stopping Koin and
 * releasing the session, database and server.
 */
package tv.q.player.ui.player

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.room.Room
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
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
import tv.q.player.player.RecordingFile
import tv.q.player.player.RecordingManager
import tv.q.player.player.TestServer
import tv.q.player.player.standInVideoDecoder
import tv.q.player.ui.nav.PlayArgs

/** The player screen's multi-view picker and recordings list, keyed as a remote does, on streams from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerPickersScreenTest {
    private val app: Application = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    /**
     * Read from the test resources next to PlaybackSession's package; the !! fails construction of
     * the test class if the clip is absent.
     */
    private val clip = PlaybackSession::class.java.getResourceAsStream("clip.ts")!!.readBytes()
    /**
     * Every path but the playlist is answered with the same clip, so each channel, archive or
     * movie URL plays it.
     */
    private val server = TestServer { ex ->
        if (ex.requestURI.path == "/list.m3u") TestServer.reply(ex, 200, m3u().toByteArray(), "audio/x-mpegurl")
        else TestServer.reply(ex, 200, clip)
    }
    private val decoder = standInVideoDecoder()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Main-thread queries are allowed because tests call DAO methods through runBlocking on the
     * test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsStore(app)
    private val repo = QRepository(db, QRepository.okHttp(), json, settings)
    private val session = PlaybackSession(app, OkHttpClient())
    private val recordings = RecordingManager(app, json, settings, repo, session)
    /**
     * Built by hand rather than resolved from Koin, so tests read its state directly; the same
     * instance is passed to PlayerScreen.
     */
    private val vm = PlayerViewModel(app, repo, settings, OkHttpClient(), session, recordings, MultiViewMemory())
    /**
     * Collects whatever PlayerScreen hands to its play callback, the third lambda in show().
     */
    private val played = mutableListOf<PlayArgs>()
    private lateinit var activity: MainActivity

    /**
     * Yields channels ch0, ch1 and ch2 named News 0 to News 2 in group News, each pointing at
     * /live/i.ts on the server.
     */
    private fun m3u(): String = "#EXTM3U\n" + (0..2).joinToString("") { i ->
        "#EXTINF:-1 tvg-id=\"ch$i\" group-title=\"News\",News $i\n${server.base}/live/$i.ts\n"
    }

    // Compose's shared main-thread frame clock stays bound to the first test's Choreographer, so
    // each test recomposes on a clock of its own, ticked by idle().
    private val clock = BroadcastFrameClock()
    /**
     * The frame clock joins the coroutine context, so the Recomposer below waits for frames sent
     * by idle() rather than by Choreographer.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + clock)
    private val recomposer = Recomposer(uiScope.coroutineContext)

    /**
     * The order matters: Koin before composition so lookups resolve; create() only, so the content
     * is swapped before the window attaches; the recompose loop launched before setContent; then
     * start, resume and visible.
     */
    private fun show(args: PlayArgs): MutableState<PlayArgs> {
        startKoin { modules(module { single { session }; single { repo } }) }
        val route = mutableStateOf(args)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
        // Dispatchers.Main under Robolectric runs this loop only as the main looper is idled.
        uiScope.launch { recomposer.runRecomposeAndApplyChanges() }
        // Replaces QRoot before the window attaches, so only the player composes.
        activity.setContentView(ComposeView(activity).apply {
            // Binds this view to the test's Recomposer instead of one created for the window.
            setParentCompositionContext(recomposer)
            // Reading route.value inside setContent makes a later assignment recompose
            // PlayerScreen with the new arguments.
            setContent { PlayerScreen(route.value, {}, { played += it }, {}, {}, {}, vm, session, recordings, settings) }
        })
        controller.start().resume().visible()
        return route
    }

    /**
     * Each 50 ms slice sleeps, sends one frame stamped with the current nanoTime, then runs looper
     * work due within 50 ms; the default 200 ms gives four slices.
     */
    private fun idle(ms: Long = 200) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        clock.sendFrame(System.nanoTime())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Polls every 100 ms of looper time for up to 15 s of wall time, then checks once more so a
     * failure lists the texts on screen.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) idle(100)
        assertTrue("on screen: ${texts()}", check())
    }

    /**
     * Sends a full press, down then up, and lets 200 ms pass so focus and state changes land
     * before the next key.
     */
    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    private fun nodes(v: View = activity.window.decorView): List<SemanticsNode> =
        if (v is RootForTest) all(v.semanticsOwner.unmergedRootSemanticsNode)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { nodes(g.getChildAt(it)) } }.orEmpty()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * Uses reference equality, so it is true only when some PlayerView in the hierarchy holds this
     * exact player instance.
     */
    private fun shown(player: Player, v: View = activity.window.decorView): Boolean =
        (v as? PlayerView)?.player === player || (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { shown(player, g.getChildAt(it)) } } == true

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @After
    fun tearDown() {
        // Composition is stopped before Koin and the session go away, so no recomposition runs
        // against released objects.
        recomposer.cancel()
        uiScope.cancel()
        stopKoin()
        session.stopAndRelease()
        db.close()
        server.close()
    }

    @Test
    fun multiViewStartsWithinPremiumAndTheLineBudgetAndThePickerChangesAScreen() {
        // Loads the served playlist into the repository before any screen is shown.
        runBlocking { repo.addM3u("Home", "${server.base}/list.m3u", null, null, true) }
        val ch = runBlocking { repo.observeLiveChannels("ALL").first() }
        // Every entry asks for the two-screen multi-view tool; only the channel changes.
        fun entry(i: Int) = PlayArgs("LIVE", ch[i].id, ch[i].streamUrl, ch[i].name, live = true, channelId = ch[i].id, entryTool = "multi2")
        val route = show(entry(0))
        // Without Premium the entry tool is refused, and says so.
        until { vm.ui.value.message == "Multi-view is part of Premium." }
        assertTrue(vm.multiPanes.value.isEmpty())
        // With Premium (set by the test) but one line, the budget leaves a single screen.
        PremiumAccess.remember(app.filesDir, true)
        // Assigning a new value recomposes PlayerScreen on channel 1 without rebuilding the
        // activity.
        route.value = entry(1)
        until { vm.ui.value.channel?.id == ch[1].id && vm.player.isPlaying }
        // The next item played clears the refusal.
        until { vm.ui.value.message == null }
        // Two seconds give any late multi-view start time to appear before the check that none
        // did.
        idle(2_000)
        assertTrue(vm.multiPanes.value.isEmpty())
        // Two lines: two screens, the second showing the next channel.
        runBlocking { db.playlistDao().upsert(db.playlistDao().active()!!.copy(maxConnections = 2)) }
        until { vm.lineCount.value == 2 }
        // Returning to channel 0 with multi2 now fits inside the two-line budget.
        route.value = entry(0)
        until { vm.multiPanes.value.size == 2 }
        // Both screens show: each pane's view holds its player.
        until { shown(vm.player) && shown(vm.extraPlayers.single()) }

        // Right selects screen 2; OK opens its picker; OK enters the channels, Down twice, OK chooses.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The picker's header names screen 2, and its list includes the first channel.
        until { "SCREEN 2 · LIVE TV / TV GUIDE" in texts() && ch[0].name in texts() }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Index 1 is screen 2. Starting from ch[0], two Downs reach ch[2], and OK puts it on that
        // screen.
        until { vm.multiChannels.value.getOrNull(1)?.id == ch[2].id }
        until { vm.player.isPlaying && vm.extraPlayers.single().isPlaying }
        // The second player's media item id is the chosen channel's id.
        assertEquals(ch[2].id, vm.extraPlayers.single().currentMediaItem?.mediaId)
    }

    @Test
    fun aScreenLeftEmptyForWantOfChannelsCanBeSelectedAndItsPickerOpened() {
        // Premium and four lines are in place before show(), so the multi4 entry is accepted at
        // once.
        PremiumAccess.remember(app.filesDir, true)
        runBlocking { repo.addM3u("Home", "${server.base}/list.m3u", null, null, true) }
        runBlocking { db.playlistDao().upsert(db.playlistDao().active()!!.copy(maxConnections = 4)) }
        val ch = runBlocking { repo.observeLiveChannels("ALL").first() }
        show(PlayArgs("LIVE", ch[0].id, ch[0].streamUrl, ch[0].name, live = true, channelId = ch[0].id, entryTool = "multi4"))
        // Three channels fill three of the four screens; the fourth, bottom right, stays empty.
        until { vm.multiChannels.value.size == 4 && vm.multiChannels.value[3] == null }
        // Down and then Right walk from the first screen to the empty fourth one, which the picker
        // header confirms.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until { "SCREEN 4 · LIVE TV / TV GUIDE" in texts() }
    }

    @Test
    fun theRecordingsToolListsSavedRecordingsAndOkPlaysOne() {
        // Two recordings of the clip, r1 and r2, with startedAt 1000 and 2000, so r2 is the newer
        // one.
        val files = (1..2).map { i ->
            val file = File(recordings.dir().apply { mkdirs() }, "rec$i.ts").apply { writeBytes(clip) }
            RecordingFile("r$i", "Recording $i", path = file.path, startedAt = i * 1_000L, sizeBytes = clip.size.toLong())
        }
        // Writes the JSON index the recording manager lists from, so both files appear without
        // being recorded.
        recordings.indexFile().writeText(json.encodeToString(ListSerializer(RecordingFile.serializer()), files))
        runBlocking { repo.addM3u("Home", "${server.base}/list.m3u", null, null, true) }
        val ch = runBlocking { repo.observeLiveChannels("ALL").first() }.first()
        show(PlayArgs("LIVE", ch.id, ch.streamUrl, ch.name, live = true, channelId = ch.id))
        until { vm.player.isPlaying }
        // OK shows the transport, Down twice reaches the tools, the third of which is Recordings.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Two Rights move from the first tool to the third.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until { "Recordings" in texts() && recordings.recordings.value.size == 2 }
        // Newest first: Down moves to the older one, OK plays it as a movie from the recordings.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until { played.isNotEmpty() }
        // A recording plays as a MOVIE item with its own id, file path and title, not live, with
        // source "recordings".
        assertEquals(PlayArgs("MOVIE", "r1", files[0].path, "Recording 1", live = false, source = "recordings"), played.single())
    }
}
