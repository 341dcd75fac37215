/*
 * The root composable that MainActivity shows. It runs the boot sequence (splash, first-launch
 * intro wait, start destination, quick start of the last channel, account re-check), then hosts
 * the NavHost with every route of the app and takes programme reminders from ReminderCue. The
 * routing helpers that the route files call stand below it.
 */
package tv.q.player.ui.nav

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.tv.material3.Text
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import tv.q.player.MainActivity
import tv.q.player.account.PremiumAccess
import tv.q.player.account.PremiumFeatures
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Category
import tv.q.player.ui.recordings.RecordingsScreen
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderCue
import tv.q.player.ui.brand.QBrand
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

/**
 * Shows QSplash while startDest is still null, then the NavHost from that destination; the boot
 * effect fills startDest and bootArgs, and the two effects keyed on dest are registered only once
 * the host is composed.
 */
@Composable
fun QRoot(modifier: Modifier = Modifier) {
    // The unchecked cast requires MainActivity as the hosting context and throws for any other.
    val activity = LocalContext.current as MainActivity
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val repo: QRepository = koinInject()
    val settings: SettingsStore = koinInject()
    val session: PlaybackSession = koinInject()
    val recordings: RecordingManager = koinInject()
    val desk: GuideDesk = koinInject()
    // The personal guide ("My TV", My List's favourites) lands on a desk of its own.
    val personalDesk = remember { GuideDesk() }
    // Starts as null until the repository emits, so personalPlay stamps empty playlist and profile
    // ids on args built before that.
    val personalScope: State<LibraryScope?> = repo.libraryScope.collectAsState(null)
    // Holds the quick-start args chosen at boot; it is read by the quick-start effect below and
    // handed to the Home route.
    val bootArgs = remember { mutableStateOf<PlayArgs?>(null) }
    // Shared with the Home route so that the last-channel quick start runs at most once, even when
    // Home or this effect runs again.
    val didQuickStart = remember { mutableStateOf(false) }
    // Null keeps the splash on screen; the boot effect sets it exactly once.
    var startDest by remember { mutableStateOf<String?>(null) }
    // Completed by QSplash; the boot effect hands it to awaitIntroWait together with the
    // first-launch flag.
    val introEnd = remember { CompletableDeferred<Unit>() }

    // Keyed on Unit, so the boot sequence runs once for as long as QRoot stays in composition.
    LaunchedEffect(Unit) {
        val introRequired = settings.consumeFirstLaunchIntro()
        // duringIntro runs qRootLaunch with the splash length and yields the start route and the
        // optional quick-start args as a pair.
        val (dest, args) = StartupPreparation.duringIntro(QBrand.splashMs) { qRootLaunch(repo, settings) }
        awaitIntroWait(introRequired, introEnd)
        // bootArgs is written before startDest, so the dest-keyed quick-start effect already finds
        // the args when the new destination starts it.
        bootArgs.value = args
        startDest = dest
        // The account link is checked again off the main thread; a failed check keeps the flag.
        withContext(Dispatchers.IO) {
            // With no stored device token there is nothing to re-check and the block ends.
            val token = readDeviceToken(activity.filesDir) ?: return@withContext
            // Only a non-null answer is written through rememberPremium; a null answer leaves the
            // stored files as they were.
            stillLinkedOrNull(token)?.let { still -> rememberPremium(activity.filesDir, still) }
        }
    }

    // The local copy lets the null check smart-cast the delegated state.
    val dest = startDest
    // The early return leaves out the NavHost and the later effects until the start route is
    // known.
    if (dest == null) {
        QSplash(introEnd)
        return
    }
    NavHost(nav, startDestination = dest, modifier = modifier) {
        // Each route helper builds a composable lambda that is then invoked with the route's scope
        // and its back stack entry.
        composable("home") {
            HomeRouteContent(activity, nav, session, personalDesk, desk, scope, repo, bootArgs, didQuickStart)(this, it)
        }
        composable("login") {
            QRootLoginEntry(nav)
        }
        composable("guide") {
            GuideRouteContent(it, nav, activity, session, personalDesk, desk, scope, repo)
        }
        composable("personalGuide") {
            QRootContent6(nav, activity, personalScope, session, personalDesk, desk, scope, repo, settings)(this, it)
        }
        // Every player argument is an optional query parameter with a default, so a URL that omits
        // some still matches; route(args) below must write the same names.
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
            ) + listOf(
                "id", "url", "title", "logo", "channelId", "src", "personalCategory", "personalPlaylist",
                "personalProfile", "seriesId", "entryTool",
            ).map { name -> navArgument(name) { type = NavType.StringType; defaultValue = "" } },
        ) {
            // Receives the parsed back stack entry, from which the player route's arguments are
            // read.
            PlayerRouteContent(nav, session, personalDesk, desk, activity)(this, it)
        }
        // The id travels in the path; openFilm Uri-encodes it before navigating.
        composable("detail/{id}") {
            DetailRouteContent(nav, activity)(this, it)
        }
        // Opened by openShow with an encoded id, after the same catalogue check as films.
        composable("seriesDetail/{id}") {
            DetailPremiumRouteContent(nav, activity)(this, it)
        }
        composable(
            "movies?category={category}",
            arguments = listOf(navArgument("category") { type = NavType.StringType; defaultValue = "" }),
        ) {
            // Reached with an empty category from rootEnterVodCatalogue, or with a category id
            // from openCategory.
            with(MoviesRouteContent(activity, nav, session, personalDesk, desk, scope, repo)) { Content(it) }
        }
        composable(
            "series?category={category}",
            arguments = listOf(navArgument("category") { type = NavType.StringType; defaultValue = "" }),
        ) {
            SeriesRouteContent(activity, nav, session, personalDesk, desk, scope, repo)(this, it)
        }
        composable("mylist") {
            MyListRouteContent(activity, nav, session, personalDesk, desk, scope, repo, personalScope)(this, it)
        }
        composable("search") {
            SearchRoute(activity, nav, session, personalDesk, desk, scope, repo)(this, it)
        }
        composable("settings") {
            SettingsRoute(activity, nav, session, personalDesk, desk, scope, repo)(this, it)
        }
        // id is the only nullable argument; it defaults to null when the route is opened as plain
        // "addPlaylist".
        composable(
            "addPlaylist?id={id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) {
            // AddPlaylistEntry is built with only the controller, and its invoke receives the back
            // stack entry.
            with(AddPlaylistEntry(nav)) { invoke(it) }
        }
        composable("managePlaylist/{id}") {
            ManagePlaylistRoute(nav)(this, it)
        }
        composable("recordings") {
            with(RecordingsEntry(activity, nav, session, personalDesk, desk, scope, repo)) { invoke(it) }
        }
        composable("reminders") {
            // The reminders screen is RecordingsScreen with remindersOnly set; Back pops, and when
            // nothing can be popped it switches to the Home hub.
            RecordingsScreen(
                NavHubRef(activity, nav, scope, session, personalDesk, desk, repo),
                { args: PlayArgs -> openPlayback(nav, activity, args) },
                { if (!nav.popBackStack()) rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Home) },
                remindersOnly = true,
            )
        }
        composable("premium") {
            PremiumRoute(activity, nav, session, personalDesk, desk, scope, repo)(this, it)
        }
    }

    // Quick start: the last channel opens full screen once, and Home stays unmounted under it.
    LaunchedEffect(dest) {
        // Runs when the start destination is set; with no boot args, or after an earlier quick
        // start, nothing happens.
        val args = bootArgs.value
        if (args != null && !didQuickStart.value) {
            // route(args) encodes every argument, and this call does not pass through the Premium
            // check in openPlayback.
            nav.navigate(route(args))
            // The flag is set after navigate so that a later run of this effect, or of Home, does
            // not open the channel a second time.
            didQuickStart.value = true
        }
    }
    // A reminder opens its channel, and starts the recording it asks for.
    LaunchedEffect(dest) {
        // Collecting keeps this effect alive for the whole life of the host; each emission
        // triggers one take.
        ReminderCue.pending.collect {
            // A null take skips this emission without opening anything.
            val r = ReminderCue.take() ?: return@collect
            // live = true makes openPlayback skip the catalogue check, so a reminder always opens
            // its channel.
            openPlayback(nav, activity, PlayArgs("LIVE", r.channelId, r.url, r.channelName, live = true, channelId = r.channelId, source = "reminder"))
            // Recording starts only when the reminder asks for it, passing the reminder id and its
            // programme end time to the manager.
            if (r.record) recordings.start(activity, r.url, r.channelName, r.channelId, r.channelName, r.title, r.endMs, reminderId = r.id)
        }
    }
}

/** The splash: the Q mark, the wordmark and the tagline, shown until the start route is known. */
@Composable
private fun QSplash(introEnd: CompletableDeferred<Unit>) {
    // No intro video ships with the app, so the intro ends as soon as the splash stands.
    LaunchedEffect(Unit) { introEnd.complete(Unit) }
    // Theme tokens supply the splash's background and text colours.
    val tokens = LocalQ.current
    Column(
        Modifier.fillMaxSize().background(tokens.bg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Q mark sits above the wordmark and the tagline, and the column centres all three
        // vertically.
        QMark(Modifier.size(96.dp))
        Text(QBrand.wordmark, color = tokens.text, fontSize = 40.sp, fontFamily = Outfit)
        Text(QBrand.tagline, color = tokens.muted, fontSize = 16.sp, fontFamily = Outfit)
    }
}

// ── Start ────────────────────────────────────────────────────────────────────

/** Home once a playlist exists; before that, the first-run Q-account gate. */
internal fun qStartDest(hasPlaylist: Boolean): String = if (hasPlaylist) "home" else "login"

/**
 * popUpTo("login") inclusive drops the login entry, so Back from Home leaves the app instead of
 * returning to login.
 */
internal fun qRootGoHomeClearingLogin(nav: NavHostController) {
    nav.navigate("home") { popUpTo("login") { inclusive = true } }
}

// ── Playback and paths ───────────────────────────────────────────────────────

/** The player route for [args]; text travels Uri-encoded. */
internal fun route(args: PlayArgs): String =
    "player?kind=${Uri.encode(args.kind)}&id=${Uri.encode(args.id)}&url=${Uri.encode(args.url)}" +
        "&title=${Uri.encode(args.title)}&logo=${Uri.encode(args.logo.orEmpty())}&live=${args.live}" +
        "&channelId=${Uri.encode(args.channelId.orEmpty())}&startMs=${args.startMs}&dur=${args.durationMin}" +
        "&browse=${args.openGuide}&src=${Uri.encode(args.source)}&personalCategory=${Uri.encode(args.personalCategory)}" +
        "&personalPlaylist=${Uri.encode(args.personalPlaylist)}&personalProfile=${Uri.encode(args.personalProfile)}" +
        "&seriesId=${Uri.encode(args.seriesId)}&entryTool=${Uri.encode(args.entryTool)}"

/**
 * Both this extension and route(PlayArgs) would compile to the same static route(PlayArgs)
 * signature on the JVM, so this one is renamed.
 */
@JvmName("playerRoute")
internal fun PlayArgs.route(): String = route(this)

/** Live plays for everyone; anything else needs the catalogue, else the paywall opens. */
internal fun openPlayback(nav: NavHostController, activity: MainActivity, args: PlayArgs) {
    // Live args never reach the check; any other kind without catalogue access opens the paywall
    // and nothing plays.
    if (!args.live && !catalogueAllowed(activity)) {
        showPremium(nav)
        return
    }
    // Navigates to the encoded player route.
    nav.navigate(route(args))
}

/**
 * The callback sends every PlayArgs through openPlayback, so each play from a route goes through
 * the same Premium check.
 */
internal fun playAction(
    activity: MainActivity,
    nav: NavHostController,
    scope: CoroutineScope,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    repo: QRepository,
): (PlayArgs) -> Unit = { args -> openPlayback(nav, activity, args) }

/**
 * Each call launches repo.refreshAll in the given scope, so the refresh is cancelled together with
 * that scope.
 */
internal fun reloadAction(
    nav: NavHostController,
    activity: MainActivity,
    scope: CoroutineScope,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    repo: QRepository,
): () -> Unit = { scope.launch { repo.refreshAll() } }

// ── Catalogue and premium ────────────────────────────────────────────────────

internal fun catalogueAllowed(activity: MainActivity): Boolean =
    PremiumFeatures.catalogue(PremiumAccess.unlocked(activity.filesDir))

/**
 * launchSingleTop keeps repeated paywall requests from stacking a second premium entry on top of
 * the first.
 */
internal fun showPremium(nav: NavHostController) {
    nav.navigate("premium") { launchSingleTop = true }
}

/** A catalogue player opened without Premium: leave it and show the paywall. */
internal fun catalogueFallback(nav: NavHostController) {
    // The player is popped first, so Back from the paywall goes to the screen beneath and not to
    // the refused player.
    nav.popBackStack()
    showPremium(nav)
}

/**
 * Uri-encoding keeps an id that contains "/" or "?" from breaking the detail path.
 */
internal fun openFilm(nav: NavHostController, activity: MainActivity, id: String) {
    if (catalogueAllowed(activity)) nav.navigate("detail/" + Uri.encode(id)) else showPremium(nav)
}

internal fun openShow(nav: NavHostController, activity: MainActivity, id: String) {
    if (catalogueAllowed(activity)) nav.navigate("seriesDetail/" + Uri.encode(id)) else showPremium(nav)
}

/** A live category opens in the guide; a film or series category opens its catalogue. */
internal fun openCategory(
    nav: NavHostController,
    session: PlaybackSession,
    desk: GuideDesk,
    activity: MainActivity,
    category: Category,
) {
    // Only LIVE goes to the guide; every other kind is a catalogue hub.
    when (category.kind) {
        MediaKind.LIVE -> {
            // The desk is told about the category before navigating, so the guide opens on it.
            desk.openedCategory(category.id)
            nav.navigate("guide") { launchSingleTop = true }
        }
        else -> {
            // Returning showPremium's Unit result ends the function on the paywall path.
            if (!catalogueAllowed(activity)) return showPremium(nav)
            // SERIES opens the series hub, and any other non-live kind falls to movies.
            val hub = if (category.kind == MediaKind.SERIES) "series" else "movies"
            nav.navigate("$hub?category=" + Uri.encode(category.id)) { launchSingleTop = true }
        }
    }
}

// ── Guides ───────────────────────────────────────────────────────────────────

/** Opens the guide, on [channelId]'s row when one is given. */
internal fun goGuide(
    session: PlaybackSession,
    desk: GuideDesk,
    nav: NavHostController,
    channelId: String? = null,
    animated: Boolean = false,
) {
    // The channel row is set under the empty category name; without a channelId the desk keeps its
    // current place.
    if (channelId != null) desk.returnedInCategory("", channelId)
    // popUpTo("home") keeps Home beneath the guide and removes whatever was stacked above it.
    nav.navigate("guide") {
        popUpTo("home")
        launchSingleTop = true
    }
}

/** Opens the personal guide on [category] (e.g. "FAV", "FAVCAT:<id>"), on [channelId]'s row when given. */
internal fun goPersonalGuide(
    session: PlaybackSession,
    personalDesk: GuideDesk,
    nav: NavHostController,
    category: String?,
    channelId: String? = null,
) {
    // A null category leaves the personal desk untouched, so the guide opens where it last was.
    if (category != null) {
        if (channelId != null) personalDesk.returnedInCategory(category, channelId) else personalDesk.openedCategory(category)
    }
    // launchSingleTop reuses a personal guide that is already on top instead of adding another.
    nav.navigate("personalGuide") { launchSingleTop = true }
}

internal fun rootLeavePersonalGuide(nav: NavHostController) {
    // The personal guide and everything above it are popped; when it is not on the stack at all,
    // Home is opened instead.
    if (!nav.popBackStack("personalGuide", inclusive = true)) nav.navigate("home")
}

/** Stamps play args with the personal guide's category and library scope, so Back returns there. */
internal fun personalPlay(scope: State<LibraryScope?>, args: PlayArgs, category: String): PlayArgs =
    args.copy(
        source = "personalGuide",
        personalCategory = category,
        personalPlaylist = scope.value?.playlistId.orEmpty(),
        personalProfile = scope.value?.profileId.orEmpty(),
    )

// ── Routing and VOD ──────────────────────────────────────────────────────────

/** A hub switch: one copy of each hub route sits above home. */
internal fun rootNavigate(nav: NavHostController, route: String) {
    // popUpTo("home") without inclusive means switching hubs replaces the previous hub, never
    // stacking hubs, and Back from any hub lands on Home.
    nav.navigate(route) {
        popUpTo("home")
        launchSingleTop = true
    }
}

/** Back to home: pops to it, or opens it when it is not on the stack. */
internal fun rootPopBackStack(scope: CoroutineScope, nav: NavHostController) {
    // The pop succeeds whenever Home is somewhere on the stack, leaving it on top.
    if (!nav.popBackStack("home", inclusive = false)) {
        // Otherwise popping up to the graph root, inclusive, clears the whole stack, so Home
        // becomes the only entry.
        nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } }
    }
}

internal fun rootEnterVodCatalogue(
    nav: NavHostController,
    activity: MainActivity,
    scope: CoroutineScope,
    session: PlaybackSession,
    desk: GuideDesk,
    repo: QRepository,
    hub: String,
) {
    // Without catalogue access, the paywall opens and the readiness flag stays as it was.
    if (!catalogueAllowed(activity)) return showPremium(nav)
    // An empty category opens the hub unfiltered.
    nav.navigate("$hub?category=") { launchSingleTop = true }
    QAppReadiness.vodBrowseReady = true
}

/** Whether the VOD catalogue is showing. */
internal object QAppReadiness {
    /**
     * Volatile makes a write on one thread visible to reads on other threads.
     */
    @Volatile
    var vodBrowseReady = false
}

/** Logs how long a named step takes. */
internal object PerfTrace {
    /**
     * Being inline, the block may use the caller's suspend calls and returns; a block that throws
     * logs nothing.
     */
    inline fun <T> measure(name: String, detail: String, block: () -> T): T {
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the measured time.
        val start = SystemClock.elapsedRealtime()
        return block().also { Log.d("QPerf", "$name $detail ${SystemClock.elapsedRealtime() - start} ms") }
    }
}
