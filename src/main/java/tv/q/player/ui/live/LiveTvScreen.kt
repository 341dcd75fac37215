/*
 * Builds the live-TV screen by collecting view-model, playback-session and recording flows, hiding
 * adult channels under the PIN lock, applying a debounced find query, and driving a single
 * NavState through TvNavFrame's key callbacks. A chain of LaunchedEffects waits until the view
 * model reports its memory ready. It then seeds the category rail and the list cursor once, and
 * afterwards keeps the rail highlight, the active filter and the list landing in step as
 * categories change. Every channel activation from clicks, OK, the mini pane or menus runs through
 * playChannel, which records the channel in the view model and hands it to the shared
 * PlaybackSession. A menu state of items, index, title and mode overlays the panes and takes arrow
 * keys while open, and applyMenu dispatches on the item id and menuMode.
 */
package tv.q.player.ui.live

import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.MainActivity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.MediaKind
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.browse.CategoryArrange
import tv.q.player.ui.browse.liveCategories
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.home.rememberCategoryLibraryActions
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.FavouriteMenu
import tv.q.player.ui.menu.TvMenu
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.channelMenuItems
import tv.q.player.ui.menu.multiViewMenuItems
import tv.q.player.ui.menu.reduceMenu
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.ListCenterLock
import tv.q.player.ui.nav.LiveMemory
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.nav.navStateSaver
import tv.q.player.ui.search.rememberVoiceSearch

/**
 * TV Live — panes for the category rail, the channel list, a live-preview mini-player and Find
 * (voice-capable). Focusing a channel in the list previews it; OK plays it.
 */
@Composable
fun LiveTvScreen(
    onHome: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    initialCategory: String = "",
    vm: LiveViewModel = koinViewModel(),
    session: PlaybackSession = koinInject(),
    manager: RecordingManager = koinInject(),
) {
    // Each collected flow feeds the remember blocks and effects below that are keyed on it, so a
    // change in any of them recomputes only what depends on it.
    val channels by vm.channels.collectAsStateWithLifecycle()
    val actions = rememberCategoryLibraryActions()
    val categories by vm.cats.collectAsStateWithLifecycle()
    val pin by vm.pinOn.collectAsStateWithLifecycle()
    val filter by vm.filter.collectAsStateWithLifecycle()
    val pinnedKeys by vm.pinnedIds.collectAsStateWithLifecycle()
    val now by vm.nowById.collectAsStateWithLifecycle()
    val epg by vm.epgStatus.collectAsStateWithLifecycle()
    val lastPlayed by vm.lastPlayed.collectAsStateWithLifecycle()
    val lastInCat by vm.lastCatMap.collectAsStateWithLifecycle()
    val memoryReady by vm.memoryReady.collectAsStateWithLifecycle()
    val sort by vm.sort.collectAsStateWithLifecycle()
    val used by vm.usedIds.collectAsStateWithLifecycle()
    val playlist by vm.activePlaylist.collectAsStateWithLifecycle()
    // A non-null recActive marks a recording in progress; it changes the channel menu and lets the
    // record branch in applyMenu skip the line-budget check.
    val recActive by manager.active.collectAsStateWithLifecycle()
    val recMessage by manager.message.collectAsStateWithLifecycle()

    val ctx = LocalContext.current
    // Null when the context is not MainActivity; the exit and picture-in-picture calls below then
    // do nothing.
    val host = ctx as? MainActivity
    val scope = rememberCoroutineScope()
    // Collected so the cursor-seeding effect can wait until the screen is at least STARTED.
    val lifeState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsStateWithLifecycle()

    // Apply an entry-point category so the list scopes to it.
    LaunchedEffect(initialCategory) { if (initialCategory.isNotBlank()) vm.setFilter(initialCategory) }

    // Adult channels are hidden while the PIN lock is on.
    val playable = remember(channels, pin) { if (pin) channels.filterNot { it.isAdult } else channels }

    // findQuery is what was typed or spoken, while findApplied lags it by the debounce and is what
    // actually filters the list.
    var findQuery by remember { mutableStateOf("") }
    var findApplied by remember { mutableStateOf("") }
    var findOpen by remember { mutableStateOf(false) }
    var micFocused by remember { mutableStateOf(false) }
    // A counter rather than a boolean, so every increment is a new value that LiveFindSurface can
    // react to, even when the keyboard is requested repeatedly.
    var keyboardRequest by remember { mutableStateOf(0) }

    // A voice result replaces the whole query; the fallback bumps keyboardRequest to ask for the
    // keyboard instead.
    val voice = rememberVoiceSearch(
        onResult = { spoken -> findQuery = spoken },
        onUnavailable = { keyboardRequest++ },
    )

    // 200ms-debounced apply so a fast burst of keypresses doesn't rebuild the list per key.
    LaunchedEffect(findQuery) {
        // Each new findQuery cancels the running effect, so only a query left unchanged for 200ms
        // reaches findApplied.
        delay(200)
        findApplied = findQuery
    }

    // Find filters the playable set by name or group once the query has two characters.
    val visible = remember(playable, findApplied) {
        val q = findApplied.trim()
        // A query of "a" leaves the full playable list, while "ab" filters it case-insensitively
        // by name or group title, with a null group title treated as empty.
        if (q.length < 2) playable
        else playable.filter { it.name.contains(q, ignoreCase = true) || (it.groupTitle ?: "").contains(q, ignoreCase = true) }
    }
    val catRows = remember(categories, pinnedKeys, pin, sort, used) {
        liveCategories(categories, pinnedKeys, pin, sort, used)
    }

    // Keyed on the sizes only, so the layout, and the clamp effect keyed on it, change when the
    // number of rows or channels changes, not when their contents do.
    val layout = remember(catRows.size, visible.size) {
        NavLayout(
            kind = NavLayout.Kind.Live,
            categoryCount = catRows.size, itemCount = visible.size,
            hasMini = true,
            hasFind = true,
            grid = false,
        )
    }

    // nav survives configuration changes through navStateSaver and starts on the Content pane.
    var nav by rememberSaveable(stateSaver = navStateSaver) { mutableStateOf(NavState(NavPane.Content)) }
    var playingId by remember { mutableStateOf<String?>(null) }
    // didInit is saveable so the one-time cursor seed is not repeated after recreation, while
    // catSynced and restoredForCat reset along with the composition.
    var didInit by rememberSaveable { mutableStateOf(false) }
    var catSynced by remember { mutableStateOf(false) }
    var restoredForCat by remember { mutableStateOf("") }
    // A null menu means no menu is shown, and menuMode tells applyMenu which kind of list is open.
    var menu by remember { mutableStateOf<List<TvMenuItem>?>(null) }
    var menuIndex by remember { mutableStateOf(0) }
    var menuTitle by remember { mutableStateOf("OPTIONS") }
    var menuMode by remember { mutableStateOf("channel") }

    // Re-clamps the cursor whenever the pane sizes change, for example when a find query shrinks
    // the list below the current item index; an empty list (still loading) leaves the pane alone.
    LaunchedEffect(layout) { if (visible.isNotEmpty()) nav = clamp(nav, layout) }

    // Seed the category rail ONCE from the persisted filter.
    LaunchedEffect(catRows, filter, memoryReady) {
        if (!memoryReady) return@LaunchedEffect
        // The rows always hold All and Favourites, so the seed waits for the categories themselves.
        if (!catSynced && categories.isNotEmpty()) {
            // If the persisted filter is not among the rows, the rail falls back to row 0.
            val found = catRows.indexOfFirst { it.id == filter }
            val idx = if (found < 0) 0 else found
            nav = nav.copy(categoryIndex = idx)
            // Setting catSynced also unlocks the category-switch effect below, so the seeding move
            // itself never triggers a filter change.
            catSynced = true
        }
    }

    // Seed the list cursor from the remembered channel once, and track what is playing.
    LaunchedEffect(visible, lifeState, lastPlayed, lastInCat, filter, memoryReady) {
        if (!memoryReady) return@LaunchedEffect
        // Lifecycle.State is ordered, so this skips CREATED and earlier and reruns once the screen
        // reaches STARTED again.
        if (lifeState < Lifecycle.State.STARTED) return@LaunchedEffect
        if (visible.isEmpty()) return@LaunchedEffect
        // The session's current id counts only while the session is active.
        val currentId = session.currentId?.takeIf { session.isActive }
        // The channel remembered for this category wins, the global last-played channel is the
        // fallback, and a blank result is passed to highlightIndex as null.
        val remembered = vm.lastInCategory(filter).ifBlank { lastPlayed }
        val index = LiveMemory.highlightIndex(visible.map { it.id }, remembered.ifBlank { null }, currentId)
        // Only the first run that gets past the guards moves the cursor; later runs just refresh
        // playingId and the mute state.
        if (!didInit) {
            nav = nav.copy(itemIndex = index)
            didInit = true
        }
        playingId = currentId
        if (currentId != null && session.currentId == currentId) session.setMuted(false)
    }

    val focused = visible.getOrNull(nav.itemIndex) ?: visible.firstOrNull()
    // Tries playingId first and then the session's current id, both looked up in the playable set,
    // so a channel hidden by the PIN lock never resolves here.
    val playing = playable.firstOrNull { it.id == playingId } ?: playable.firstOrNull { it.id == session.currentId }

    // One acquire under the "live" tag on entry, paired with one release when the screen leaves
    // the composition.
    DisposableEffect(Unit) {
        session.acquire("live")
        session.setMuted(false)
        onDispose { session.releaseOwner("live") }
    }

    // Keep the rail highlight on the current category when the rows are re-sorted.
    LaunchedEffect(sort, catRows, filter) {
        // After a re-sort the current filter can sit on a different row; nav is written only if
        // CategoryArrange reports a new index.
        val highlight = CategoryArrange.highlightAfterSort(catRows, filter, nav.categoryIndex)
        if (highlight != nav.categoryIndex) nav = nav.copy(categoryIndex = highlight)
    }
    LaunchedEffect(nav.categoryIndex) {
        // Until catSynced is set, rail moves made during seeding must not switch the filter away
        // from the persisted one.
        if (!catSynced) return@LaunchedEffect
        val id = catRows.getOrNull(nav.categoryIndex)?.id ?: return@LaunchedEffect
        if (CategoryArrange.shouldSwitchCategory(id, filter)) {
            // Save the former category's focused channel before the filter flips.
            visible.getOrNull(nav.itemIndex)?.let { vm.rememberChannel(it) }
            vm.setFilter(id)
        }
    }
    // Land the list once per category: a scan landing from the rail, otherwise the remembered channel.
    LaunchedEffect(filter, visible, nav.pane) {
        if (!didInit || visible.isEmpty()) return@LaunchedEffect
        // restoredForCat records which filter has already been landed, so later changes to visible
        // within the same category leave the cursor where the user put it.
        if (restoredForCat == filter) return@LaunchedEffect
        val landing = if (nav.pane == NavPane.Categories) {
            // While focus is on the rail, the landing index comes from ListCenterLock.scanLanding
            // and the list size; otherwise the remembered or currently playing channel is
            // highlighted.
            ListCenterLock.scanLanding(visible.size, 6)
        } else {
            val remembered = vm.lastInCategory(filter).ifBlank { lastPlayed }
            LiveMemory.highlightIndex(visible.map { it.id }, remembered.ifBlank { null }, session.currentId)
        }
        nav = nav.copy(itemIndex = landing)
        restoredForCat = filter
    }

    val fingerScroll = listsFollowFinger()
    // Live preview behind focus, unless lists follow the finger or a menu is open.
    LaunchedEffect(fingerScroll, nav.pane, nav.itemIndex, visible, menu) {
        // Skipped when lists follow the finger, while a menu is open or off the Content pane;
        // otherwise every cursor move previews the channel under it.
        if (fingerScroll) return@LaunchedEffect
        if (menu != null) return@LaunchedEffect
        if (nav.pane != NavPane.Content) return@LaunchedEffect
        val target = visible.getOrNull(nav.itemIndex) ?: return@LaunchedEffect
        session.focusPreview(target, false)
    }

    // The ONE play path — every activation funnels here.
    fun playChannel(ch: Channel, open: Boolean = true) {
        if (fingerScroll) {
            // With finger scrolling there is no focus preview, so the cursor is moved to the
            // played channel; an id missing from visible gives -1, which is coerced to 0.
            nav = nav.copy(pane = NavPane.Content, itemIndex = visible.indexOfFirst { it.id == ch.id }.coerceAtLeast(0))
        }
        playingId = ch.id
        vm.rememberChannel(ch)
        session.playChannel(ch, open)
        // With open false the session starts the channel without navigating to the player, which
        // the pip menu item relies on.
        if (open) onPlay(ch.toPlay())
    }

    fun playFocused() {
        when (nav.pane) {
            // OK on the Find pane launches voice search when the mic has focus and otherwise
            // requests the keyboard.
            NavPane.Find -> if (micFocused) voice.launch() else keyboardRequest++
            NavPane.Categories -> {
                val id = catRows.getOrNull(nav.categoryIndex)?.id ?: return
                vm.setFilter(id)
                nav = nav.copy(pane = NavPane.Content)
            }
            // The mini pane plays what is already playing, or the focused channel when nothing
            // resolves as playing.
            NavPane.Mini -> (playing ?: focused)?.let { playChannel(it) }
            else -> focused?.let { playChannel(it) }
        }
    }

    fun openChannelMenu(ch: Channel) {
        scope.launch {
            // A failed favourite lookup still opens the menu and shows the channel as not a
            // favourite.
            val fav = runCatching { vm.isFav(ch.id) }.getOrDefault(false)
            menuTitle = ch.name
            menuMode = "channel"
            menuIndex = 0
            // Built from favourite state, whether a recording is running, the playlist's
            // connection limit (1 without a playlist) and whether the session is active.
            menu = channelMenuItems(fav, recActive != null, true, playlist?.maxConnections ?: 1, session.isActive)
        }
    }

    fun applyMenu(item: TvMenuItem) {
        // Category library actions are tried first; when actions.apply accepts the id, the menu
        // closes and nothing else runs.
        if (actions.apply(item.id)) {
            menu = null
            return
        }
        if (item.id == "exit") {
            menu = null
            session.stopAndRelease()
            host?.exitQ()
            return
        }
        if (menuMode == "arrange") {
            // In arrange mode any item that reaches this point is treated as a sort key.
            vm.setSort(item.id)
            menu = null
            return
        }
        // Everything below needs a focused channel; with an empty list the pick is ignored and the
        // menu stays open.
        val ch = focused ?: return
        // The subtitles and audio lists hold only a close item, so any pick in those modes just
        // closes the menu.
        if (menuMode == "audio" || menuMode == "subs") {
            menu = null
            return
        }
        // A non-null value marks a favourite toggle; the update runs in a coroutine, and a failure
        // shows a generic toast instead of the confirmation.
        val wanted = FavouriteMenu.wanted(item.id)
        if (wanted != null) {
            menu = null
            scope.launch {
                val result = runCatching { vm.setFav(ch.id, wanted) }
                    .onFailure { if (it is CancellationException) throw it }.getOrNull()
                val text = if (result == null) "Could not update TV favourites"
                else FavouriteMenu.confirmation(MediaKind.LIVE, result)
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
            }
            return
        }
        when (item.id) {
            "multi2", "multi3", "multi4", "multi5", "single" -> {
                playChannel(ch, true)
                menu = null
            }
            "pip" -> {
                playChannel(ch, false)
                session.setMuted(false)
                // Plays without opening the player and unmutes, then asks the host activity to
                // enter picture-in-picture.
                host?.tryEnterPip()
                menu = null
            }
            "rec" -> {
                val maxConnections = playlist?.maxConnections ?: 1
                // With no recording running, LineBudget decides whether the connection limit
                // allows recording alongside active watching, and a message is set if it does not;
                // with a recording running, the toggle is always reached.
                if (recActive == null && !LineBudget.canRecordWhileWatching(maxConnections, session.isActive)) {
                    manager.setMessage("This playlist is 1 line \u2014 stop watching to record")
                } else {
                    manager.toggle(ctx, ch.streamUrl, ch.name, ch.id)
                }
                menu = null
            }
            "play" -> {
                menu = null
                // open is true only when this channel is already the active session channel, so
                // picking play on any other channel starts it without opening the player.
                playChannel(ch, session.currentId == ch.id && session.isActive)
            }
            "subs" -> {
                menuTitle = "Subtitles"
                menuMode = "subs"
                menuIndex = 0
                menu = listOf(TvMenuItem("close", "No subtitles on this stream \u2014 OK to close"))
            }
            "audio" -> {
                menuTitle = "Audio tracks"
                menuMode = "audio"
                menuIndex = 0
                menu = listOf(TvMenuItem("close", "No audio tracks listed \u2014 OK to close"))
            }
            "multi" -> {
                menuTitle = "Multi-view"
                menuMode = "multi"
                menuIndex = 0
                // The multi-view list replaces the open menu in place, and its item ids are
                // handled by the multi branch above.
                menu = multiViewMenuItems()
            }
            else -> {}
        }
    }

    TvNavFrame(
        layout = layout,
        nav = nav,
        onNav = { if (menu == null) nav = clamp(it, layout) },
        onSelect = {
            if (menu != null) {
                // An out-of-range menuIndex picks nothing and leaves the menu open.
                menu?.getOrNull(menuIndex)?.let { applyMenu(it) }
            } else {
                playFocused()
            }
        },
        onBack = {
            when {
                // Back unwinds one level per press: the menu, the find overlay, a non-empty query,
                // leaving the Find pane, and only then home; the key is always reported as
                // handled.
                menu != null -> menu = null
                findOpen -> findOpen = false
                nav.pane == NavPane.Find && findQuery.isNotEmpty() -> findQuery = ""
                nav.pane == NavPane.Find -> {
                    findQuery = ""
                    micFocused = false
                    nav = nav.copy(pane = NavPane.Content)
                }
                else -> onHome()
            }
            true
        },
        onMenu = {
            when (nav.pane) {
                NavPane.Categories -> {
                    menuTitle = "Arrange"
                    menuMode = "arrange"
                    menuIndex = 0
                    // Library actions for the highlighted category of the active playlist, then the sort choices.
                    val category = categories.firstOrNull {
                        // Matches the highlighted row's id to a category of the active playlist;
                        // with no match only the three sort items are offered.
                        it.id == catRows.getOrNull(nav.categoryIndex)?.id && it.playlistId == playlist?.id
                    }
                    val library = category?.let { actions.open(it) } ?: emptyList()
                    menu = library + listOf(
                        TvMenuItem("az", "A\u2013Z"),
                        TvMenuItem("playlist", "Playlist order"),
                        TvMenuItem("used", "Most used"),
                    )
                }
                NavPane.Mini, NavPane.Content -> focused?.let { openChannelMenu(it) }
                else -> {}
            }
        },
        onLongPress = { focused?.let { openChannelMenu(it) } },
        onDpad = { dpad ->
            // An open menu takes the arrows; OK and Back fall through.
            if (menu != null) {
                // Returning false for OK and Back lets onCommit and onBack handle them while the
                // menu stays open.
                if (dpad != Dpad.Ok && dpad != Dpad.Back) {
                    // The non-null assertion relies on the menu check in the enclosing branch.
                    menuIndex = reduceMenu(menuIndex, dpad, menu!!.size)
                    true
                } else {
                    false
                }
            } else if (nav.pane == NavPane.Find && (dpad == Dpad.Left || dpad == Dpad.Right)) {
                // Find pane: → focuses the mic, ← returns to the field.
                when {
                    // Only a real change of mic focus consumes the key; otherwise false leaves it
                    // to the frame.
                    dpad == Dpad.Right && !micFocused -> { micFocused = true; true }
                    dpad == Dpad.Left && micFocused -> { micFocused = false; true }
                    else -> false
                }
            } else {
                false
            }
        },
        onTextKey = { ch ->
            findQuery = if (ch == "<DEL>") findQuery.dropLast(1) else findQuery + ch
        },
        onVoice = voice.launch,
        overlayOpen = menu != null,
        editing = findOpen,
        onDismissEditing = { findOpen = false },
    ) {
        Row(Modifier.fillMaxSize()) {
            // A rail click focuses that row and then goes through playFocused, so it behaves
            // exactly like pressing OK on it.
            CategoryBelt(
                rows = catRows,
                index = nav.categoryIndex,
                focused = nav.pane == NavPane.Categories,
                onClick = { idx ->
                    nav = clamp(nav.copy(pane = NavPane.Categories, categoryIndex = idx), layout)
                    playFocused()
                },
            )
            // Both the Content and the Categories panes show the channel list beside the rail.
            when (nav.pane) {
                NavPane.Mini -> LiveMiniSurface(session)
                NavPane.Find -> LiveFindSurface(
                    query = findQuery,
                    micFocused = micFocused,
                    keyboardRequest = keyboardRequest,
                    onVoice = voice.launch,
                )
                else -> LiveSurface(
                    rows = visible,
                    cursor = nav.itemIndex,
                    activeId = playingId ?: playing?.id,
                    now = now,
                    epgStatus = epg,
                    recording = recActive,
                    recMessage = recMessage,
                    fingerScroll = fingerScroll,
                    onClick = { c -> playChannel(c) },
                    onHome = onHome,
                )
            }
        }
        // Drawn last so the menu sits above the panes, and a pick goes through applyMenu just like
        // OK does.
        menu?.let { items ->
            TvMenu(title = menuTitle, items = items, index = menuIndex, onPick = { applyMenu(it) })
        }
    }
}
