/*
 * Drives the guide screen in a Robolectric activity sized as a landscape TV, pressing D-pad keys
 * through a ScreenDriver and checking what each press reaches: the view model, the playback
 * session, the reminder store, the settings and the repository. setUp seeds the demo catalogue
 * into an in-memory Room database, points every stream at a local address, starts Koin with the
 * shared singletons and starts a recomposer on a frame clock of its own. show() then builds a
 * fresh GuideDesk and GuideViewModel and sets the composed screen. The lambdas given to
 * GuideScreen record what would leave the screen: hub exits, full-screen plays, archive plays and
 * search openings. tearDown undoes the setup so the next test starts with no Koin context and a
 * closed database.
 */
package tv.q.player.ui.guide

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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
import tv.q.player.data.model.isPast
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.prefs.dataStore
import tv.q.player.data.repo.QRepository
import tv.q.player.demo.DemoCatalog
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderStore
import tv.q.player.ui.menu.channelMenuItems
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.settings.ScreenDriver

/** The guide screen over the demo catalogue (streams pointed at this machine), driven by D-pad keys. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class GuideScreenTest {
    /**
     * Built and set up for each test instance; its application context backs the database, the
     * DataStore, the session and the reminder store.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val app = activity.application
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * allowMainThreadQueries lets the repository's DAO calls run on the Robolectric test thread
     * inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsStore(activity)
    private val repo = QRepository(db, OkHttpClient(), json, settings)
    /**
     * The real playback session, whose currentId the tests read after OK on a channel.
     */
    private val session = PlaybackSession(app, OkHttpClient())
    private val reminders = ReminderStore(app, json)
    /**
     * These four fields match GuideScreen's first four lambdas in order: hub exits, full-screen
     * plays, archive plays and search openings.
     */
    private val played = mutableListOf<PlayArgs>()
    private val archived = mutableListOf<PlayArgs>()
    private var hub = 0
    private var searched = 0
    /**
     * Assigned by show(), so a test may read it only after calling show().
     */
    private lateinit var vm: GuideViewModel
    // Compose's shared main-thread frame clock stays bound to the first test's Choreographer, so
    // each test recomposes on a clock of its own, ticked as the screen idles.
    private val clock = BroadcastFrameClock()
    /**
     * Main dispatcher plus the test clock: recomposition runs on the main looper and waits on this
     * clock's frames.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + clock)
    /**
     * Compositions set through setParentCompositionContext run on this recomposer, not on the
     * window's default one.
     */
    private val recomposer = Recomposer(uiScope.coroutineContext)
    /**
     * The lambda is the driver's frame tick; without it anything awaiting a frame on the
     * BroadcastFrameClock would never resume.
     */
    private val screen = ScreenDriver(activity) { clock.sendFrame(System.nanoTime()) }

    @Before
    fun setUp() {
        // Seeding finishes before Koin starts and before anything is composed, so the view model's
        // first reads already see the demo rows.
        runBlocking {
            // The settings' DataStore outlives a test in this JVM: each test starts from none.
            activity.dataStore.edit { it.clear() }
            repo.seedDemo()
            // Re-upserts the demo channels over the seeded ones with the stream URL replaced and
            // the logo cleared, so playback targets a local port and no logo is loaded.
            db.catalogDao().upsertChannels(DemoCatalog.build().channels.map { it.copy(streamUrl = "http://127.0.0.1:9/live.ts", logo = null) })
        }
        // Cleared in each setUp so whatever GuideEpgHold holds does not carry over from the
        // previous test.
        GuideEpgHold.reset()
        // stopKoin in tearDown must pair with this, since starting Koin a second time in the same
        // JVM fails.
        startKoin {
            modules(module {
                single { repo }; single { settings }; single { session }; single { reminders }
                single { RecordingManager(app, json, settings, repo, session) }
            })
        }
        // The recomposer loop runs for the whole test and ends when uiScope is cancelled in
        // tearDown.
        uiScope.launch { recomposer.runRecomposeAndApplyChanges() }
    }

    /** Composes the guide (the personal guide of My List's favourites with [personal]) as its route does. */
    private fun show(personal: Boolean = false) {
        // One desk per show, given to both the view model and the screen so they share its state.
        val desk = GuideDesk()
        vm = GuideViewModel(repo, settings, desk, readOnly = personal)
        activity.setContentView(ComposeView(activity).apply {
            // Ties this ComposeView to the test's recomposer and its clock.
            setParentCompositionContext(recomposer)
            setContent { GuideScreen({ hub++ }, { played += it }, { archived += it }, { searched++ }, vm = vm, desk = desk) }
        })
        // Returns only once channels and at least one grid row have loaded, so every test starts
        // on a populated grid.
        screen.waitUntil { vm.channels.value.isNotEmpty() && vm.grid.value.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // The recomposer is cancelled before its scope, then Koin, the session and the database
        // are released.
        recomposer.cancel()
        uiScope.cancel()
        stopKoin()
        session.stopAndRelease()
        db.close()
    }

    /**
     * Reads the repository's current library scope once; tests poll it inside waitUntil.
     */
    private fun scope() = runBlocking { repo.libraryScope.first() }

    /** From the grid to the first playlist category of the rail. */
    private fun toFirstCategory() = screen.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN)

    @Test
    fun gridShowsChannelsAndTheirProgrammes() {
        show()
        val first = vm.channels.value.first()
        // The programme covering the current time on the first channel's row; the test then waits
        // until both the channel name and that title are on screen.
        val onNow = vm.grid.value.getValue(first.id).first { it.startMs <= System.currentTimeMillis() && it.endMs > System.currentTimeMillis() }
        screen.waitFor(first.name)
        screen.waitFor(onNow.title)
    }

    @Test
    fun okPlaysTheChannelThenOpensItFullScreen() {
        show()
        // The first OK only tunes the session inside the guide, so nothing is passed to the play
        // callback yet.
        screen.ok()
        val first = vm.channels.value.first()
        assertEquals(first.id, session.currentId)
        assertTrue(played.isEmpty())
        // The second OK on the same cell hands the channel on to the full-screen player.
        screen.ok()
        assertEquals(first.id, played.single().channelId)
    }

    @Test
    fun aPastProgrammePlaysFromTheArchive() {
        show()
        // One slot left of now: find a channel whose programme there has already ended.
        val slotStart = EpgMath.originMs(System.currentTimeMillis())
        // Index of the first channel whose programme at that slot has ended, or -1 while no loaded
        // row has one.
        fun row() = vm.channels.value.indexOfFirst { ch -> EpgMath.programmeAt(vm.grid.value[ch.id].orEmpty(), slotStart)?.isPast() == true }
        screen.waitUntil { row() >= 0 }
        val past = EpgMath.programmeAt(vm.grid.value.getValue(vm.channels.value[row()].id), slotStart)!!
        // Down to that row, then Left one slot onto the past programme.
        screen.down(row())
        screen.press(KeyEvent.KEYCODE_DPAD_LEFT)
        screen.ok()
        // single() fails unless exactly one archive play was requested.
        val args = archived.single()
        assertEquals(past.startMs, args.startMs)
        assertEquals(past.title, args.title)
        assertTrue(args.durationMin > 0)
    }

    @Test
    fun theMenuSetsAReminderAndArmsItsAlarm() {
        show()
        // Three Rights move focus to a later slot, so the focused programme starts after now, as
        // the reminder assertion needs.
        repeat(3) { screen.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        screen.press(KeyEvent.KEYCODE_MENU)
        // Looks up the remind row's position in the list channelMenuItems builds with these
        // arguments, so the number of Down presses follows the menu's own order.
        val remind = channelMenuItems(false, false, includeExit = false, canRemind = true, showReminders = true).indexOfFirst { it.id == "remind" }
        screen.down(remind)
        screen.ok()
        val reminder = reminders.all().single()
        assertEquals(vm.channels.value.first().id, reminder.channelId)
        assertTrue(reminder.startMs > System.currentTimeMillis())
        // Setting the reminder also arms an alarm, checked through Robolectric's shadow of
        // AlarmManager.
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertTrue(shadowOf(alarms).scheduledAlarms.isNotEmpty())
    }

    @Test
    fun aCategoryNarrowsTheGridToItsChannels() {
        show()
        toFirstCategory()
        screen.ok()
        val category = vm.categories.value.first().id
        assertEquals(category, vm.categoryId.value)
        // The channel list is replaced after the category is chosen, so the test waits until every
        // listed channel belongs to it.
        screen.waitUntil { vm.channels.value.isNotEmpty() && vm.channels.value.all { it.categoryId == category } }
        screen.waitFor(vm.channels.value.first().name)
    }

    @Test
    fun theListingsSetTheLookAheadWindow() {
        show()
        // Right past the last half-hour of the 24 h window reaches the window choices (24 h, 5 days, 7 days).
        repeat(EpgMath.slotCount(24)) { screen.press(KeyEvent.KEYCODE_DPAD_RIGHT, ms = 50) }
        // Down from the first choice (24 h) to the second (5 days), which is 120 hours.
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        screen.waitUntil { vm.windowHours.value == 120 }
        // The choice is held in the view model and also persisted to settings, so both are
        // checked.
        screen.waitUntil { runBlocking { settings.epgWindowHours.first() } == 120 }
    }

    @Test
    fun recordThisProgrammeSavesARecordingReminder() {
        show()
        repeat(3) { screen.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        screen.press(KeyEvent.KEYCODE_MENU)
        // Same lookup as the remind row, here for the record row without the showReminders
        // argument.
        screen.down(channelMenuItems(false, false, includeExit = false, canRemind = true).indexOfFirst { it.id == "rec" })
        screen.ok()
        // A record request is saved as a reminder with its record flag set.
        assertTrue(reminders.all().single().record)
    }

    @Test
    fun theMiniPreviewOpensThePlayingChannelFullScreen() {
        show()
        screen.ok()
        val playing = vm.channels.value.first()
        assertEquals(playing.id, session.currentId)
        // Back to the category rail, up to the mini preview, OK.
        screen.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP)
        screen.ok()
        assertEquals(playing.id, played.single().channelId)
    }

    @Test
    fun backGoesToTheCategoriesThenToTheHub() {
        show()
        screen.press(KeyEvent.KEYCODE_BACK)
        // The first Back only leaves the grid for the category rail; the hub callback fires on the
        // second.
        assertEquals(0, hub)
        screen.press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, hub)
    }

    @Test
    fun theCategoryFiltersAddACategoryToFavouriteTv() {
        show()
        toFirstCategory()
        // Left from the rail to the filters button, OK opens the category's filters.
        screen.press(KeyEvent.KEYCODE_DPAD_LEFT)
        screen.ok()
        // The filters panel is checked by its visible text; the following OK acts on that entry.
        assertTrue(screen.texts().contains("Add category to Favourite TV"))
        screen.ok()
        // Adding the category shows up as its id in the library scope's tvCategoryIds.
        screen.waitUntil { vm.categories.value.first().id in scope().tvCategoryIds }
    }

    @Test
    fun leftFromTheFiltersShowsTheSearchShortcutAndOkOpensSearch() {
        show()
        toFirstCategory()
        // Two Lefts from the rail pass the filters button and reach the search shortcut.
        screen.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(screen.texts().contains("TV · Movies · Series"))
        screen.ok()
        assertEquals(1, searched)
    }

    @Test
    fun aCategoryMovesDownTheRail() {
        show()
        // Destructuring needs at least two categories; a and b are the first two ids in rail
        // order.
        val (a, b) = vm.categories.value.map { it.id }
        toFirstCategory()
        // Menu on the first category, then Down and OK choose the second menu entry; Down then
        // moves the category one place and OK saves, so the saved manual order starts with b
        // before a.
        screen.press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        screen.waitUntil { scope().guideCategoryManual && scope().guideCategoryOrder.take(2) == listOf(b, a) }
    }

    @Test
    fun thePersonalGuideShowsMyListFavourites() {
        val all = runBlocking { repo.observeLiveChannels("ALL").first() }
        val (a, b) = all.take(2).map { it.id }
        // Two live channels are marked favourite so the personal guide has exactly these rows.
        runBlocking { repo.setFavourite(a, MediaKind.LIVE, true); repo.setFavourite(b, MediaKind.LIVE, true) }
        show(personal = true)
        // Compared as sets, since the personal guide's row order is not what this test checks.
        screen.waitUntil { vm.channels.value.map { it.id }.toSet() == setOf(a, b) }
        screen.waitFor(vm.channels.value[0].name)
    }

    @Test
    fun aFavouriteChannelMovesDownAndItsOrderIsSaved() {
        val (a, b) = runBlocking { repo.observeLiveChannels("ALL").first() }.take(2).map { it.id }
        runBlocking { repo.setFavourite(a, MediaKind.LIVE, true); repo.setFavourite(b, MediaKind.LIVE, true) }
        show(personal = true)
        screen.waitUntil { vm.channels.value.size == 2 }
        val order = vm.channels.value.map { it.id }
        // Menu on a later programme of the first favourite (its reminder rows stay while the menu is open),
        // down to "Move channel" (last; the menu clamps), OK; Down moves it, OK saves.
        repeat(3) { screen.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        screen.press(KeyEvent.KEYCODE_MENU)
        screen.down(channelMenuItems(true, false, includeExit = false, canRemind = true, showReminders = true).size)
        screen.ok()
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        // With two favourites, moving the first down swaps them, so the saved order is the
        // starting order reversed.
        screen.waitUntil { runBlocking { repo.observePersonalGuideChannels("FAV").first() }.map { it.id } == order.reversed() }
    }
}
