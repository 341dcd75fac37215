/*
 * The Home screen: the hub bar, a plaque for the focused tile (or the hero channel) and the rails
 * HomeViewModel builds (Live now, Continue watching, Movies, Series), driven by one NavState
 * through TvNavFrame. OK on a tile does what a tap on it does: plays a channel or resumes an item,
 * opens a movie or series, opens the full hub, or asks to clear a history. Menu (or a held OK)
 * opens the guide on a channel and the Mylist menu of a movie or series; on the hub bar, where the
 * plaque shows the hero, it picks the watch profile. Back goes from the rails
 * to the hub bar, then asks before leaving the app.
 */
package tv.q.player.ui.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.profile.ProfileDesk
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.menu.FavouriteMenu
import tv.q.player.ui.menu.TvMenu
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.reduceMenu
import tv.q.player.ui.nav.BackPolicy
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.NavStateSaver
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * Home. The six callbacks are the ones the home route hands it, in this order: a hub-bar pick,
 * playback, a movie's details, a series' details, adding a playlist, and the guide on a channel.
 */
@Composable
fun HomeScreen(
    onHub: (Hub) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onOpenFilm: (String) -> Unit,
    onOpenShow: (String) -> Unit,
    onAddPlaylist: () -> Unit,
    onGuide: (String) -> Unit,
    vm: HomeViewModel = koinViewModel(),
    settings: SettingsStore = koinInject(),
) {
    val ui = vm.ui.collectAsStateWithLifecycle()
    val home = ui.value
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the HomeUi value changes; homeRails leaves out empty rails, so a rail's
    // row index shifts with what is present (with no Continue items, Live now may be row 0).
    val rails = remember(home) { homeRails(home) }
    // With nothing to show (no playlist yet) the rails give way to one "Add playlist" tile.
    val addRow = home.ready && rails.isEmpty()
    // Each rail gives one row of its own size, so two rails of sizes 5 and 3 give rowSizes [5, 3];
    // in the Add playlist case a single row of one cell stands in for them all.
    val layout = remember(rails, addRow) {
        NavLayout(NavLayout.Kind.Home, hubCount = Hub.bar.size, rowSizes = if (addRow) listOf(1) else rails.map { it.size })
    }
    // Saved with NavStateSaver, so the cursor survives recreation; it starts in the Content pane
    // and is clamped once the layout is known.
    val nav = rememberSaveable(stateSaver = NavStateSaver) { mutableStateOf(NavState(NavPane.Content)) }
    // Until the first frame is ready there are no rails to clamp to: the cursor waits on them.
    LaunchedEffect(layout) { if (home.ready) setHomeNav(nav, clamp(homeNav(nav), layout)) }

    // The menu is open while it holds items; menuMode tells applyMenu which list it is.
    val menu = remember { mutableStateOf(emptyList<TvMenuItem>()) }
    // menuMode picks the branch in applyMenu: "vod", "clear-live", "clear-continue", "exit" or
    // "profile".
    val menuTitle = remember { mutableStateOf("") }
    val menuMode = remember { mutableStateOf("") }
    val menuIndex = remember { mutableStateOf(0) }
    // Raised on each VOD menu open and on each dismissal; refreshVodMenu gets the nonce it was
    // started with, so an older read can be told apart from the current menu.
    val vodNonce = remember { mutableStateOf(0) }
    val menuVod = remember { mutableStateOf<HomeFavouriteTarget?>(null) }
    // OK is ignored in the VOD menu until this is true (see onSelect), and vodBusy blocks a second
    // Mylist write while one is running.
    val vodReady = remember { mutableStateOf(false) }
    val vodBusy = remember { mutableStateOf(false) }
    val vodJob = remember { mutableStateOf<Job?>(null) }

    // The list is set last because a non-empty menu is what opens the overlay; the highlight
    // always starts on the first item.
    fun openMenu(title: String, mode: String, items: List<TvMenuItem>) {
        menuTitle.value = title
        menuMode.value = mode
        menuIndex.value = 0
        menu.value = items
    }

    fun closeMenu() {
        // The VOD menu has async state to reset, so it goes through dismissVodMenu; other menus
        // only empty the list, and menuMode is left as it was.
        if (menuMode.value == "vod") dismissVodMenu(vodNonce, menuVod, vodReady, vodBusy, vodJob, menu) else menu.value = emptyList()
    }

    // Cancels any earlier membership read and raises the nonce before launching, so at most one
    // read belongs to the current menu; the items themselves are filled by refreshVodMenu, not
    // here.
    fun openVodMenu(item: VodItem, kind: HomeVodKind) {
        vodJob.value?.cancel()
        val nonce = vodNonce.value + 1
        vodNonce.value = nonce
        menuTitle.value = item.name
        menuMode.value = "vod"
        vodJob.value = scope.launch {
            val target = HomeFavouriteTarget(item.id, kind, vm.homeFavouriteScope())
            menuVod.value = target
            refreshVodMenu(vm, target, nonce, vodNonce, menuVod, vodReady, vodBusy, vodJob, menu, menuIndex)
        }
    }

    fun applyVodMenu(item: TvMenuItem) {
        // With no target (already dismissed, or not yet set) the pick just closes the menu.
        val target = homeMenuVod(menuVod) ?: return closeMenu()
        // Non-null only for the Mylist add or remove items; other ids fall to the branches below.
        val wanted = FavouriteMenu.wanted(item.id)
        when {
            item.id == "open" -> {
                closeMenu()
                if (target.kind == HomeVodKind.Movie) onOpenFilm(target.id) else onOpenShow(target.id)
            }
            wanted != null -> {
                // A second pick while a write is still running is dropped; the menu stays open
                // until the write ends.
                if (vodBusy.value) return
                vodBusy.value = true
                val kind = if (target.kind == HomeVodKind.Movie) MediaKind.MOVIE else MediaKind.SERIES
                scope.launch {
                    // Any exception becomes null, which shows the failure toast; a saved result is
                    // described by FavouriteMenu.confirmation for the item's media kind.
                    val saved = runCatching { vm.homeFavourites.apply(target, wanted) }.getOrNull()
                    val text = if (saved == null) "Could not update Mylist" else FavouriteMenu.confirmation(kind, saved)
                    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
                    // The menu closes after the toast whether the write worked or not, which also
                    // clears vodBusy.
                    dismissVodMenu(vodNonce, menuVod, vodReady, vodBusy, vodJob, menu)
                }
            }
            else -> closeMenu()
        }
    }

    fun applyMenu(item: TvMenuItem) {
        // "vod" returns early, so applyVodMenu decides on its own whether to close; Cancel items
        // match no branch and reach closeMenu below.
        when (menuMode.value) {
            "vod" -> return applyVodMenu(item)
            "clear-live" -> if (item.id == "ok") vm.clearLiveHistory()
            "clear-continue" -> if (item.id == "ok") vm.clearContinueHistory()
            "exit" -> if (item.id == "exit") onHub(Hub.ExitApp)
            "profile" -> scope.launch {
                // Runs after closeMenu has closed the menu; a profile id that no longer parses out
                // of the stored list changes nothing.
                ProfileDesk.parse(settings.profilesRaw.first()).firstOrNull { it.id == item.id }?.let { setActiveProfileFromHero(settings, it) }
            }
        }
        closeMenu()
    }

    // OK on a tile does what its tap does (see RailBlock's cells).
    fun activateCell(rail: HomeRail, i: Int) {
        // getOrNull gives null on a rail's trailing action, one past its items, so the elvis side
        // runs: with 4 Live now channels, i = 4 opens the clear-history menu; Movies and Series
        // open their hub, and the favourites rails do nothing.
        when (rail) {
            is HomeRail.LiveNow -> rail.items.getOrNull(i)?.let { ChannelPlayAction(onPlay)(it.first) }
                ?: openMenu("Live now", "clear-live", listOf(TvMenuItem("ok", "Clear watched history"), TvMenuItem("cancel", "Cancel")))
            is HomeRail.Continue -> rail.items.getOrNull(i)?.let { ContinuePlayAction(onPlay)(it) }
                ?: openMenu("Continue watching", "clear-continue", listOf(TvMenuItem("ok", "Clear continue watching"), TvMenuItem("cancel", "Cancel")))
            is HomeRail.Movies -> rail.items.getOrNull(i)?.let { onOpenFilm(it.id) } ?: OpenMoviesHub(onHub)()
            is HomeRail.Series -> rail.items.getOrNull(i)?.let { onOpenShow(it.id) } ?: OpenSeriesHub(onHub)()
            is HomeRail.Favourites -> rail.items.getOrNull(i)?.let { ChannelPlayAction(onPlay)(it) }
            is HomeRail.FavouriteMovies -> rail.items.getOrNull(i)?.let { onOpenFilm(it.id) }
            is HomeRail.FavouriteSeries -> rail.items.getOrNull(i)?.let { onOpenShow(it.id) }
        }
    }

    fun activate() {
        val n = homeNav(nav)
        when (n.pane) {
            NavPane.Hub -> Hub.bar.getOrNull(n.hubIndex)?.let(onHub)
            // With no rails the single Add playlist tile takes OK; panes other than Hub and
            // Content ignore it.
            NavPane.Content -> if (addRow) onAddPlaylist() else rails.getOrNull(n.rowIndex)?.let { activateCell(it, n.itemIndex) }
            else -> {}
        }
    }

    // Off the rails the plaque shows the hero: Menu there picks the watch profile.
    fun openProfileMenu() {
        // Reads the active profile id and the stored profiles each time the menu opens, so the
        // tick follows the current choice.
        scope.launch {
            val active = settings.activeProfileId.first()
            val profiles = ProfileDesk.parse(settings.profilesRaw.first())
            openMenu("Watch profile", "profile", profiles.map { TvMenuItem(it.id, if (it.id == active) "${it.name} \u2713" else it.name) })
        }
    }

    // Menu or a held OK: the guide on a channel, the Mylist menu of a movie or series.
    fun cellMenu() {
        val n = homeNav(nav)
        // On the hub bar the plaque shows the hero, so Menu there goes to the profile choice.
        if (n.pane == NavPane.Hub) return openProfileMenu()
        if (n.pane != NavPane.Content) return
        // A channel opens the guide on its id, a VOD item its Mylist menu as Series when its kind
        // is SERIES and as Movie otherwise; any other type, or null on a trailing action, does
        // nothing.
        when (val cell = focusedItem(rails, n)) {
            is Channel -> onGuide(cell.id)
            is VodItem -> openVodMenu(cell, if (cell.kind == MediaKind.SERIES) HomeVodKind.Series else HomeVodKind.Movie)
        }
    }

    // Read from the live nav state on every composition; the effect is keyed on the id, so the
    // synopsis loads once per distinct title, not on each recomposition.
    val focusedVod = focusedItem(rails, nav.value) as? VodItem
    LaunchedEffect(focusedVod?.id) { focusedVod?.let { vm.loadSynopsis(it) } }

    val q = LocalQ.current
    TvNavFrame(
        layout = layout,
        nav = nav.value,
        onNav = { if (menu.value.isEmpty()) setHomeNav(nav, clamp(it, layout)) },
        onSelect = {
            if (menu.value.isNotEmpty()) {
                // Plain menus apply the highlighted item at once; the VOD menu waits until its
                // membership read has set vodReady.
                if (menuMode.value != "vod" || vodReady.value) menu.value.getOrNull(menuIndex.value)?.let { applyMenu(it) }
            } else {
                activate()
            }
        },
        onBack = {
            val toHub = HomeBack.toHub(homeNav(nav))
            when {
                // Back first closes an open menu, then HomeBack.toHub moves from the rails to the
                // hub bar, and only after that may it ask to exit; it always returns true, so the
                // press is consumed.
                menu.value.isNotEmpty() -> closeMenu()
                toHub != null -> setHomeNav(nav, toHub)
                BackPolicy.confirmExit(overlayOpen = false) ->
                    openMenu("Exit Q?", "exit", listOf(TvMenuItem("exit", "Exit"), TvMenuItem("cancel", "Cancel")))
            }
            true
        },
        modifier = Modifier.fillMaxSize().background(q.bg).onPreviewKeyEvent(HomeKeyRepeatFilter),
        onMenu = { if (menu.value.isEmpty()) cellMenu() },
        onLongPress = { cellMenu() },
        overlayOpen = menu.value.isNotEmpty(),
        onDpad = { d ->
            if (menu.value.isNotEmpty() && d != Dpad.Ok && d != Dpad.Back) {
                // While a menu is open, D-pad moves change the highlight within its size; Ok and
                // Back return false and reach onSelect and onBack.
                menuIndex.value = reduceMenu(menuIndex.value, d, menu.value.size)
                true
            } else {
                false
            }
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            DeskHubRow(Hub.Home, nav.value, onHub)
            // The plaque follows the cursor: the focused tile's card, or the hero off the rails.
            HomePlaque(focusedCard(home, rails, nav.value), home)
            if (addRow) {
                Box(Modifier.padding(start = HomeContentInsets.StartDp.dp, top = 12.dp)) {
                    // The tile shows focus whenever the cursor is in the Content pane, since it is
                    // the only cell there.
                    NavPoster("Add playlist", "Xtream, M3U or the demo", null, onAddPlaylist, nav.value.pane == NavPane.Content, isAction = true)
                }
            }
            val list = rememberLazyListState()
            // Keyed on pane, row and rail count, so the list scrolls when the cursor changes row
            // or the rails change; a null target leaves the scroll as it is.
            LaunchedEffect(nav.value.pane, nav.value.rowIndex, rails.size) {
                HomeBack.scrollTarget(nav.value.pane, nav.value.rowIndex, rails.size)?.let { list.animateScrollToItem(it) }
            }
            // The rail cells get the menu state holders, so a tap on a cell can open the same
            // menus as OK.
            val content = ItemsIndexedContent(rails, onPlay, onOpenFilm, onOpenShow, onHub, ui, nav, menuTitle, menuMode, menuIndex, menu)
            LazyColumn(state = list, contentPadding = PaddingValues(bottom = 32.dp)) {
                items(rails.size) { i -> content(this, i) }
            }
        }
        if (menu.value.isNotEmpty()) {
            // A pick in the overlay goes through applyMenu, the same path as OK on the highlighted
            // item.
            TvMenu(title = menuTitle.value, items = menu.value, index = menuIndex.value, onPick = { applyMenu(it) })
        }
    }
}

/** The rails in HomeFavouriteSections' slot order, each only when it has something to show. */
internal fun homeRails(ui: HomeUi): List<HomeRail> =
    HomeFavouriteSections.homeSlots(
        ui.continueWatching.isNotEmpty(),
        ui.liveNow.isNotEmpty(),
        ui.favourites.size,
        ui.favouriteMovies.size,
        ui.favouriteSeries.size,
        ui.movies.isNotEmpty(),
        ui.series.isNotEmpty(),
    ).mapNotNull { slot ->
        when (slot) {
            // Slots only map to rails; which slots appear, and in what order, is
            // HomeFavouriteSections' choice from the counts above.
            HomeSlot.LiveNow -> HomeRail.LiveNow(ui.liveNow)
            HomeSlot.Continue -> HomeRail.Continue(ui.continueWatching)
            HomeSlot.Movies -> HomeRail.Movies(ui.movies, ui.movieRailTitle)
            HomeSlot.Series -> HomeRail.Series(ui.series, ui.seriesRailTitle)
            HomeSlot.FavouriteTv -> HomeRail.Favourites(ui.favourites)
            HomeSlot.FavouriteMovies -> HomeRail.FavouriteMovies(ui.favouriteMovies)
            HomeSlot.FavouriteSeries -> HomeRail.FavouriteSeries(ui.favouriteSeries)
        }
    }

/** The channel, continue item or title under the cursor; null on a rail's trailing action. */
private fun focusedItem(rails: List<HomeRail>, n: NavState): Any? {
    // Only the Content pane has tiles; the hub bar and other panes give null.
    if (n.pane != NavPane.Content) return null
    val i = n.itemIndex
    return when (val rail = rails.getOrNull(n.rowIndex)) {
        is HomeRail.LiveNow -> rail.items.getOrNull(i)?.first
        is HomeRail.Continue -> rail.items.getOrNull(i)
        is HomeRail.Movies -> rail.items.getOrNull(i)
        is HomeRail.Series -> rail.items.getOrNull(i)
        is HomeRail.Favourites -> rail.items.getOrNull(i)
        is HomeRail.FavouriteMovies -> rail.items.getOrNull(i)
        is HomeRail.FavouriteSeries -> rail.items.getOrNull(i)
        // A row index beyond the rails, for instance just after a rail disappears, gives null.
        null -> null
    }
}

/** What the plaque tells of the focused tile; the hero channel off the rails. */
private fun focusedCard(ui: HomeUi, rails: List<HomeRail>, n: NavState): HomeScanCard {
    val rail = rails.getOrNull(n.rowIndex)
    // Off the rails, or on a row that no longer exists, the plaque falls back to the hero.
    if (n.pane != NavPane.Content || rail == null) return HomeScan.ofHero(ui.hero)
    val i = n.itemIndex
    // One past the items, Live now and Continue show their clear-history cards and Movies and
    // Series a see-all card; the favourites rails have no trailing action and show the hero.
    return when (rail) {
        is HomeRail.LiveNow -> rail.items.getOrNull(i)?.let { HomeScan.ofLive(it.first, it.second) } ?: HomeScan.clearHistory()
        is HomeRail.Continue -> rail.items.getOrNull(i)?.let(HomeScan::ofContinue) ?: HomeScan.clearContinue()
        is HomeRail.Movies -> rail.items.getOrNull(i)?.let(HomeScan::ofVod) ?: HomeScan.seeAll("movies")
        is HomeRail.Series -> rail.items.getOrNull(i)?.let(HomeScan::ofVod) ?: HomeScan.seeAll("series")
        is HomeRail.Favourites -> rail.items.getOrNull(i)?.let { HomeScan.ofLive(it, ui.favouriteNowById[it.id] ?: NowNext(null, null)) }
            ?: HomeScan.ofHero(ui.hero)
        is HomeRail.FavouriteMovies -> rail.items.getOrNull(i)?.let(HomeScan::ofVod) ?: HomeScan.ofHero(ui.hero)
        is HomeRail.FavouriteSeries -> rail.items.getOrNull(i)?.let(HomeScan::ofVod) ?: HomeScan.ofHero(ui.hero)
    }
}

/** The focal plaque: art, kicker, title, subtitle, the airing time and the next line or plot. */
@Composable
private fun HomePlaque(card: HomeScanCard, ui: HomeUi) {
    val q = LocalQ.current
    // Artwork size and fit are chosen from the card's kicker, so live logos and posters take
    // different boxes.
    val art = HomeHeaderArt.of(card.kicker)
    // Timing is worked out against the current clock at composition; it is null when there is
    // nothing to show, and the line is then left out.
    val timing = HomeProgrammeTime.of(card.programme, System.currentTimeMillis())
    // The plaque is fixed at 150 dp high, so the rails below do not jump as the focused card's
    // text changes.
    Row(
        Modifier.fillMaxWidth().height(150.dp).padding(start = HomeContentInsets.StartDp.dp, end = HomeContentInsets.EndDp.dp, top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Artwork(card.artwork, card.title, Modifier.size(art.widthDp.dp, art.heightDp.dp), fit = art.liveLogo, showLabel = false)
        Column(Modifier.fillMaxWidth()) {
            Text(card.kicker, color = q.ice, fontSize = 11.sp, fontFamily = outfit, letterSpacing = 2.sp)
            Text(card.title, color = q.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (card.subtitle.isNotBlank()) Text(card.subtitle, color = q.muted, fontSize = 13.sp, fontFamily = outfit, maxLines = 1)
            timing?.let { Text(it.label, color = q.muted, fontSize = 12.sp, fontFamily = outfit, maxLines = 1) }
            (card.synopsis ?: card.detail)?.let { Text(it, color = q.muted, fontSize = 12.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            (ui.epgBanner ?: ui.expiryLabel)?.let { Text(it, color = q.warm, fontSize = 11.sp, fontFamily = outfit, maxLines = 1) }
        }
    }
}

// The state holders the screen's parts share, read and written under the names they call.
internal fun homeNav(nav: MutableState<NavState>): NavState = nav.value

internal fun setHomeNav(nav: MutableState<NavState>, value: NavState) {
    nav.value = value
}

internal fun homeVodNonce(vodNonce: MutableState<Int>): Int = vodNonce.value

internal fun homeMenuVod(menuVod: MutableState<HomeFavouriteTarget?>): HomeFavouriteTarget? = menuVod.value

internal fun setHomeVodReady(vodReady: MutableState<Boolean>, value: Boolean) {
    vodReady.value = value
}

internal fun setHomeMenu(menu: MutableState<List<TvMenuItem>>, value: List<TvMenuItem>) {
    menu.value = value
}

internal fun setHomeMenuIndex(menuIndex: MutableState<Int>, value: Int) {
    menuIndex.value = value
}

/** Closes the VOD menu: a newer nonce makes any pending membership read stale. */
internal fun dismissVodMenu(
    vodNonce: MutableState<Int>,
    menuVod: MutableState<HomeFavouriteTarget?>,
    vodReady: MutableState<Boolean>,
    vodBusy: MutableState<Boolean>,
    vodJob: MutableState<Job?>,
    menu: MutableState<List<TvMenuItem>>,
) {
    // The nonce goes up first, so a membership read still in flight for this menu is stale before
    // anything else is reset.
    vodNonce.value += 1
    menuVod.value = null
    vodReady.value = false
    vodBusy.value = false
    vodJob.value = null
    // Emptying the list last is what closes the overlay, after the VOD state is already cleared.
    menu.value = emptyList()
}
