/*
 * The TV guide screen: GuideChrome over the view model's categories, channels and programme grid,
 * driven by the D-pad through TvNavFrame. OK on a category selects it; OK on a channel plays it in
 * the mini preview and a second OK opens it full screen; OK on a past programme plays it from the
 * archive (catch-up). The menu key opens the channel menu, where a future programme can be set as
 * a reminder (with or without a recording). The top-level actions below are shared with the mini
 * preview and the guide's other parts.
 */
package tv.q.player.ui.guide

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.library.ReorderResult
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.model.isFuture
import tv.q.player.data.model.isPast
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.ProgrammeReminderKey
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderAlarms
import tv.q.player.player.ReminderChanges
import tv.q.player.player.ReminderStore
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.home.rememberCategoryLibraryActions
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.menu.channelMenuItems
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp

/** Look-ahead window choices in hours, in the order ProgrammeDetail shows them. */
private val WindowChoices = listOf(24, 120, 168)

/**
 * All screen state lives in remembered holders here, and the top-level helpers below take those
 * holders as parameters. They read and write the same nav, playingId and move state as the key
 * handlers. Flows from the view model, repository, settings and recordings are collected into
 * State so that keys in remember and LaunchedEffect can follow them.
 */
@Composable
fun GuideScreen(
    onOpenHub: () -> Unit,
    onPlayChannel: (PlayArgs) -> Unit,
    onPlayArchive: (PlayArgs) -> Unit,
    onSearch: () -> Unit,
    onManagePlaylist: (String) -> Unit = {},
    onOpenReminders: () -> Unit = {},
    onPlayPlaylistEntry: (PlayArgs) -> Unit = onPlayChannel,
    vm: GuideViewModel = koinViewModel(),
    desk: GuideDesk = koinInject(),
) {
    val repo: QRepository = koinInject()
    val session: PlaybackSession = koinInject()
    val settings: SettingsStore = koinInject()
    val reminders: ReminderStore = koinInject()
    val recordings: RecordingManager = koinInject()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cats by vm.categories.collectAsState()
    val held by vm.channels.collectAsState()
    // Kept as a State rather than delegated, with null until the first value, so its .value can be
    // a remember key and read inside the menu code.
    val libraryScope = repo.libraryScope.collectAsState(null)
    val favIds by repo.favourites.collectAsState(emptyList())
    val categoryActions = rememberCategoryLibraryActions(repo)
    // A favourite-channel move (personal guide) or a category move (shared guide) in progress.
    val channelMove = remember { mutableStateOf<GuideFavouriteChannelMove?>(null) }
    // Null while no category is being moved. Its pickedId and orderedIds drive the rail's
    // highlight and the order shown while the move is in progress.
    val categoryDraft = remember { mutableStateOf<ReorderDraft?>(null) }
    // True while focus is on the category filters entry instead of a category row. Back, the menu
    // key and the mini key all check it before their usual behaviour.
    val filtersFocused = remember { mutableStateOf(false) }
    // During a favourite move the list is previewed in the draft's order, so the grid shows the
    // picked channel at its new place before anything is saved. Without a move, held is shown as
    // it is.
    val visible = GuideFavouriteMovePolicy.preview(held, channelMove.value?.draft?.orderedIds)
    val grid = vm.grid.collectAsState()
    val windowHours = vm.windowHours.collectAsState()
    val catId = vm.categoryId.collectAsState()
    val deskUi = desk.ui.collectAsState()
    val epgStatus by repo.epgStatus.collectAsState()
    val recActive = recordings.active.collectAsState()
    val nowById = repo.cachedNowNext.collectAsState()
    val idleSeconds by settings.guideIdleSeconds.collectAsState(GuideIdle.DefaultSec)
    val reminderChanges by ReminderChanges.changes.collectAsState()
    // Rebuilt each time ReminderChanges emits, by reading every stored reminder. Each (channel,
    // start) key maps to its record flag, so the grid can mark plain reminders apart from
    // recording ones.
    val reminderMarkers = remember(reminderChanges) {
        reminders.all().associate { ProgrammeReminderKey(it.channelId, it.startMs) to it.record }
    }
    // Refreshed by the 15 s loop below. The grid origin, the now slot and the past/future tests of
    // programmes all derive from this value.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    val originMs = EpgMath.originMs(nowMs.value)
    val slotCount = EpgMath.slotCount(windowHours.value)
    // The personal guide puts Favourites first and renames each category through
    // PersonalGuidePolicy.group. The shared guide prepends "ALL" and lets GuideCategoryOrder
    // arrange the ids. byId.getValue throws for an id it doesn't hold, so the order must only
    // return ids from rows.
    val catRows = remember(cats, vm.personal, libraryScope.value, categoryDraft.value) {
        if (vm.personal) listOf(CatRow(PersonalGuidePolicy.Favourites, "Favourites")) + cats.map { CatRow(PersonalGuidePolicy.group(it.id), it.name) }
        else {
            // The saved manual order (or the order of a category being moved) rules the provider categories.
            val rows = listOf(CatRow("ALL", "All channels")) + cats.map { CatRow(it.id, it.name) }
            val byId = rows.associateBy { it.id }
            val lib = libraryScope.value
            GuideCategoryOrder.order(rows.map { it.id }, lib?.guideCategoryOrder.orEmpty(), lib?.guideCategoryManual == true, categoryDraft.value?.orderedIds)
                .map { byId.getValue(it) }
        }
    }
    // The D-pad starts in the programme grid on the slot that holds the current time.
    val nav = remember { mutableStateOf(NavState(NavPane.Content, rowIndex = EpgMath.nowSlot(nowMs.value))) }
    // Seeded from the session so a channel already playing when the guide opens counts as playing.
    // A first OK on it then opens it full screen.
    val playingId = remember { mutableStateOf(session.currentId) }
    // The last desk landing generation applied, -1 before any. GuideDesk.shouldApply compares it
    // so that one landing request moves the row only once.
    val appliedGen = remember { mutableStateOf(-1) }
    // Set when Left takes the D-pad out of the grid and cleared when a category is chosen. It lets
    // shouldApply skip a landing once the user has moved away.
    val userLeftContent = remember { mutableStateOf(false) }
    // Null means no menu is open. When one is, openMenu and openCategoryFilters set either
    // menuTarget (channel menu) or menuCategory (category menu) and clear the other, and applyMenu
    // uses that to tell them apart.
    val menu = remember { mutableStateOf<List<TvMenuItem>?>(null) }
    val menuTarget = remember { mutableStateOf<Pair<Channel, Programme?>?>(null) }
    val menuCategory = remember { mutableStateOf<Category?>(null) }
    // Stamped by each navigation, select and D-pad key. The idle hand-back measures from this
    // time.
    val lastInput = remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop below starts once, so it reads the list through this holder to see the current
    // channels instead of those captured at launch.
    val currentVisible = rememberUpdatedState(visible)

    // The session is held under "guide" while the screen is composed. GuideScreenOnDispose
    // supplies the result that runs when the screen leaves.
    DisposableEffect(session) {
        session.acquire("guide")
        GuideScreenOnDispose(session)
    }
    // The clock moves the now-line; the idle timeout hands the guide back to the playing channel.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one loop runs for the screen's lifetime and is cancelled with it. Idle
        // is checked only on each 15 s tick.
        while (true) {
            delay(15_000)
            nowMs.value = System.currentTimeMillis()
            // The hand-back needs the playing channel to be in the visible list and no menu open.
            // Resetting lastInput before it stops the next tick from firing again at once.
            val playing = playingId.value?.let { id -> currentVisible.value.firstOrNull { it.id == id } }
            if (playing != null && menu.value == null && GuideIdle.due(nowMs.value - lastInput.value, idleSeconds)) {
                lastInput.value = nowMs.value
                onPlayChannel(playing.toPlay("guide"))
            }
        }
    }
    // A landing request from the desk (return from the player, opened on a channel) moves the row.
    LaunchedEffect(deskUi.value.generation, visible) {
        // highlightIndex gives null while the requested channel is not in the list. The effect
        // then waits, and reruns when visible changes.
        val ui = deskUi.value
        val index = GuideDesk.highlightIndex(visible.map { it.id }, ui.channelId) ?: return@LaunchedEffect
        if (!GuideDesk.shouldApply(appliedGen.value, ui.generation, userLeftContent.value)) return@LaunchedEffect
        // The generation is recorded before the row moves, so a rerun caused only by a new list
        // does not move it a second time.
        appliedGen.value = ui.generation
        nav.value = nav.value.copy(pane = ui.pane, itemIndex = index)
    }
    LaunchedEffect(catRows, catId.value) {
        // Skipped during a category move so the highlight keeps following the moved category
        // rather than the selected one. An unknown id falls back to row 0.
        if (categoryDraft.value != null) return@LaunchedEffect
        nav.value = nav.value.copy(categoryIndex = catRows.indexOfFirst { it.id == catId.value }.coerceAtLeast(0))
    }
    // Keyed on the band of the channel index, not the index itself, so moving within a band
    // doesn't reload. The start time comes from the viewport's first slot when the effect
    // launches.
    LaunchedEffect(visible, GuideGridLoad.band(nav.value.itemIndex)) {
        vm.load(nav.value.itemIndex, EpgMath.slotStart(originMs, EpgMath.viewportStart(nav.value.rowIndex, slotCount)))
        vm.prefetchNeighbors(catRows.map { it.id })
    }

    val focused = visible.getOrNull(nav.value.itemIndex)
    // Null when the playing channel is not in the current list, as after switching to a category
    // that lacks it.
    val playingCh = playingId.value?.let { id -> visible.firstOrNull { it.id == id } }
    // listingsCount lets the Listings pane hold one row per look-ahead choice, three here.
    val layout = NavLayout(
        NavLayout.Kind.Guide,
        categoryCount = catRows.size,
        itemCount = visible.size,
        grid = false,
        hasMini = true,
        listingsCount = WindowChoices.size,
    )
    // Finds the programme airing at the start of the slot under the cursor. It gives null with no
    // focused channel or no listing for that slot.
    fun focusedProgramme(): Programme? = focused?.let {
        EpgMath.programmeAt(grid.value[it.id].orEmpty(), EpgMath.slotStart(originMs, nav.value.rowIndex))
    }
    val moving = channelMove.value != null || categoryDraft.value != null
    // On the filters entry or the category rail this opens the category menu instead. Otherwise
    // the channel menu offers reminders only for a future programme, and "Move channel" only when
    // GuideFavouriteMovePolicy.canStart allows it.
    fun openMenu() {
        if (moving) return
        if (filtersFocused.value || nav.value.pane == NavPane.Categories) {
            openCategoryFilters(vm, catRows, cats, nav.value, categoryActions, menuCategory, menuTarget, menu)
            return
        }
        val ch = focused ?: return
        val p = focusedProgramme()
        menuTarget.value = ch to p
        menuCategory.value = null
        val lib = libraryScope.value
        val canMove = GuideFavouriteMovePolicy.canStart(catId.value, vm.personalChannelScope.value, vm.sourceId, lib?.profileId.orEmpty(), visible.map { it.id }, ch.id)
        menu.value = channelMenuItems(
            favourite = ch.id in favIds,
            recording = recActive.value?.channelId == ch.id,
            includeExit = false,
            canRemind = p?.isFuture(nowMs.value) == true,
            showReminders = true,
        ) + listOfNotNull(if (canMove) TvMenuItem("move", "Move channel") else null)
    }
    // The menu closes first. A set menuCategory marks the category menu, where "arrange" picks the
    // category up among the provider categories; pickup may give null, and then no move starts.
    fun applyMenu(item: TvMenuItem) {
        menu.value = null
        menuCategory.value?.let { category ->
            when (item.id) {
                "arrange" -> categoryDraft.value = ReorderDraft.pickup(GuideCategoryOrder.providers(catRows.map { it.id }), category.id)
                else -> categoryActions.apply(item.id)
            }
            filtersFocused.value = false
            return
        }
        // For "rec", a future programme becomes a reminder with recording. Otherwise recording is
        // toggled on the live stream, titled after the programme or, with none, the channel.
        val (ch, p) = menuTarget.value ?: return
        when (item.id) {
            "play" -> playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlayChannel, playingId, ch, true)
            "fav_add", "fav_remove" -> scope.launch { repo.setFavourite(ch.id, MediaKind.LIVE, item.id == "fav_add") }
            "move" -> startChannelMove(scope, repo, vm, visible, ch, nav.value, channelMove)
            "remind", "remindrec" -> if (p != null) remindProgramme(ctx, reminders, ch, p, item.id == "remindrec")
            "rec" -> if (p != null && p.isFuture(nowMs.value)) remindProgramme(ctx, reminders, ch, p, true)
                else recordings.toggle(ctx, ch.streamUrl, p?.title ?: ch.name, ch.id, ch.name, p?.title.orEmpty())
            "reminders" -> onOpenReminders()
        }
    }

    // onNav clamps every new position to the layout, so indexes stay inside the current category,
    // channel and slot counts. During a move, OK drops the moved item instead of playing.
    TvNavFrame(
        layout = layout,
        nav = nav.value,
        onNav = { lastInput.value = System.currentTimeMillis(); nav.value = clamp(it, layout) },
        onSelect = {
            lastInput.value = System.currentTimeMillis()
            if (channelMove.value != null) return@TvNavFrame dropChannel(ctx, scope, repo, channelMove)
            if (categoryDraft.value != null) return@TvNavFrame dropCategory(ctx, scope, repo, categoryDraft)
            playFocused(
                false, onSearch, catRows, vm, playingCh, focused, originMs, nav, nowMs, userLeftContent, deskUi,
                appliedGen, visible, scope, catId, repo, desk, session, onPlayChannel, playingId, grid, onPlayArchive,
            )
        },
        onBack = {
            when {
                // Back unwinds one layer at a time: menu, channel move (back to its start),
                // category move, filters entry, grid to rail, then the hub.
                menu.value != null -> menu.value = null
                channelMove.value != null -> finishChannelMove(channelMove, nav, cancel = true)
                categoryDraft.value != null -> cancelCategoryMove(categoryDraft, catRows, nav)
                filtersFocused.value -> { filtersFocused.value = false; nav.value = nav.value.copy(pane = NavPane.Categories) }
                GuideBack.toCategories(nav.value.pane) -> nav.value = nav.value.copy(pane = NavPane.Categories)
                else -> onOpenHub()
            }
            true
        },
        modifier = Modifier.fillMaxSize(),
        onMenu = { openMenu() },
        onLongPress = { openMenu() },
        onMini = {
            if (filtersFocused.value) return@TvNavFrame openMenu()
            val ch = playingCh ?: focused
            if (ch != null) playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlayChannel, playingId, ch, true)
        },
        overlayOpen = menu.value != null,
        onDpad = { key ->
            lastInput.value = System.currentTimeMillis()
            val n = nav.value
            val filterMove = if (moving || menu.value != null) null else GuideFilterFocus.move(filtersFocused.value, n, key, catRows.size)
            val step = if (key == Dpad.Up) -1 else if (key == Dpad.Down) 1 else 0
            when {
                // Returns false while the menu is open, so this handler leaves the key unhandled.
                menu.value != null -> false
                // While a channel or a category is moved, Up/Down move it and the other keys wait.
                channelMove.value != null -> {
                    // Only Up and Down (step ±1) move the channel, and not while the move is busy.
                    // Every other key is still consumed so the cursor stays on the move.
                    val move = channelMove.value!!
                    if (step != 0 && !move.busy) {
                        val draft = move.draft.move(step)
                        channelMove.value = move.copy(draft = draft)
                        nav.value = n.copy(pane = NavPane.Content, itemIndex = draft.index)
                    }
                    true
                }
                categoryDraft.value != null -> {
                    // Any key, including step 0 for Left or Right, is consumed here. The highlight
                    // index is recomputed from the draft order alone so the cursor stays on the
                    // picked category.
                    val draft = categoryDraft.value!!.move(step)
                    categoryDraft.value = draft
                    nav.value = n.copy(pane = NavPane.Categories, categoryIndex = GuideCategoryOrder.order(catRows.map { it.id }, emptyList(), false, draft.orderedIds).indexOf(draft.pickedId))
                    true
                }
                // Computed only outside moves and menus, when it hands focus between the rail and
                // the filters entry.
                filterMove != null -> {
                    nav.value = filterMove.nav
                    filtersFocused.value = filterMove.filters
                    true
                }
                // Left steps back one time slot. From the first slot it goes to the category rail
                // and notes that the user left the grid.
                n.pane == NavPane.Content && key == Dpad.Left -> {
                    nav.value = if (n.rowIndex > 0) n.copy(rowIndex = n.rowIndex - 1) else n.copy(pane = NavPane.Categories)
                    userLeftContent.value = nav.value.pane != NavPane.Content
                    true
                }
                // Right past the last slot opens Listings on the current window. For example, 120
                // hours selects row 1, and a value not among the choices selects row 0.
                n.pane == NavPane.Content && key == Dpad.Right -> {
                    nav.value = if (n.rowIndex < slotCount - 1) n.copy(rowIndex = n.rowIndex + 1)
                        else n.copy(pane = NavPane.Listings, rowIndex = WindowChoices.indexOf(windowHours.value).coerceAtLeast(0))
                    true
                }
                n.pane == NavPane.Listings && key == Dpad.Left -> {
                    // Returning from Listings puts the cursor back on the now slot rather than the
                    // last slot.
                    nav.value = n.copy(pane = NavPane.Content, rowIndex = EpgMath.nowSlot(nowMs.value))
                    true
                }
                else -> false
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            // settleChannelId is passed only in the shared guide and only for a landing that did
            // not come from the hub.
            GuideChrome(
                categories = catRows,
                selectedCategoryId = catId.value,
                nav = nav.value,
                settleChannelId = if (!vm.personal && !deskUi.value.fromHub) deskUi.value.channelId else null,
                onSelectCategory = { id ->
                    nav.value = nav.value.copy(pane = NavPane.Categories, categoryIndex = catRows.indexOfFirst { it.id == id }.coerceAtLeast(0), itemIndex = 0)
                    vm.setCategory(id)
                },
                onHome = onOpenHub,
                channels = visible,
                programmesByChannel = grid.value,
                playingId = playingId.value,
                originMs = originMs,
                slotCount = slotCount,
                nowMs = nowMs.value,
                windowHours = windowHours.value,
                onWindowHours = { vm.setWindow(it) },
                find = { SearchShortcutContent(categoryDraft.value != null, onSearch, nav)() },
                filtersFocused = filtersFocused.value,
                onOpenFilters = { filtersFocused.value = true; openMenu() },
                movingCategoryId = categoryDraft.value?.pickedId,
                movingChannelId = channelMove.value?.draft?.pickedId,
                mini = {
                    GuideMiniPreviewLambda(
                        session, playingCh, false, vm, visible, catId, scope, repo, desk, onPlayChannel, nav, onSearch,
                        userLeftContent, appliedGen, deskUi, catRows, focused, grid, originMs, onPlayArchive, false,
                        nowById, playingId, nowMs,
                    )()
                },
                onPlayChannel = { ch ->
                    nav.value = nav.value.copy(pane = NavPane.Content, itemIndex = visible.indexOfFirst { it.id == ch.id }.coerceAtLeast(0))
                    playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlayChannel, playingId, ch, false)
                },
                onClickProgramme = { ch, p ->
                    playProgramme(false, onPlayArchive, playingId, vm, visible, scope, catId, repo, desk, session, onPlayChannel, ch, p)
                },
                epgUpdating = epgStatus != null,
                reminderMarkers = reminderMarkers,
                recordingActive = recActive.value,
                recordingSourceId = vm.sourceId.orEmpty(),
                shiftSlots = { delta ->
                    nav.value = nav.value.copy(pane = NavPane.Content, rowIndex = (nav.value.rowIndex + delta).coerceIn(0, (slotCount - 1).coerceAtLeast(0)))
                },
            )
            // The menu title is the category name for the category menu. Otherwise it is the
            // programme title, falling back to the channel name. The list always opens on its
            // first item.
            val openMenu = menu.value
            if (openMenu != null) {
                TvMenuOverlay(
                    title = menuCategory.value?.name ?: menuTarget.value?.let { (ch, p) -> p?.title ?: ch.name }.orEmpty(),
                    items = openMenu,
                    index = 0,
                    onSelect = { applyMenu(it) },
                    onClose = { menu.value = null },
                )
            }
        }
    }
}

/**
 * Plays [ch]: the first press starts it in the mini preview, a press on the channel already
 * playing (or [fullscreen]) opens it in the player.
 */
internal fun playChannel(
    categoryMoveBlocked: Boolean,
    vm: GuideViewModel,
    @Suppress("UNUSED_PARAMETER") visible: List<Channel>,
    scope: CoroutineScope,
    catId: State<String>,
    repo: QRepository,
    desk: GuideDesk,
    session: PlaybackSession,
    onPlay: (PlayArgs) -> Unit,
    playingId: MutableState<String?>,
    ch: Channel,
    fullscreen: Boolean,
) {
    // playingId is updated last, so opensFullscreen compares against the previous channel. With
    // "a" playing, OK on "a" opens the player, while OK on "b" plays it in the mini preview and a
    // second OK on "b" opens it. The zap is recorded in a coroutine and doesn't hold up playback.
    if (categoryMoveBlocked) return
    desk.markPlaying(ch.id, if (vm.personal) "" else catId.value)
    scope.launch { repo.recordZap(ch) }
    if (fullscreen || GuidePlay.opensFullscreen(playingId.value, ch.id)) onPlay(ch.toPlay("guide"))
    else session.playChannel(ch, true)
    playingId.value = ch.id
}

/** A finished programme plays from the archive (catch-up); one on now or later plays the channel. */
internal fun playProgramme(
    categoryMoveBlocked: Boolean,
    onCatchup: (PlayArgs) -> Unit,
    playingId: MutableState<String?>,
    vm: GuideViewModel,
    visible: List<Channel>,
    scope: CoroutineScope,
    catId: State<String>,
    repo: QRepository,
    desk: GuideDesk,
    session: PlaybackSession,
    onPlay: (PlayArgs) -> Unit,
    ch: Channel,
    p: Programme,
) {
    if (categoryMoveBlocked) return
    // A programme on now or later plays the channel live in the mini preview.
    if (!p.isPast()) return playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlay, playingId, ch, false)
    desk.markPlaying(ch.id, if (vm.personal) "" else catId.value)
    // The duration is the whole minutes between start and end. A 90-minute show spans 5,400,000
    // ms, which gives 90. Catch-up leaves playingId unchanged.
    onCatchup(ch.toPlay("guide").copy(title = p.title, startMs = p.startMs, durationMin = ((p.endMs - p.startMs) / 60_000L).toInt()))
}

/** OK where the D-pad stands: search, a category, the focused programme or channel, a window choice. */
internal fun playFocused(
    categoryMoveBlocked: Boolean,
    onSearch: () -> Unit,
    catRows: List<CatRow>,
    vm: GuideViewModel,
    playingCh: Channel?,
    focused: Channel?,
    originMs: Long,
    nav: MutableState<NavState>,
    nowMs: MutableState<Long>,
    userLeftContent: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") deskUi: State<GuideDesk.Ui>,
    @Suppress("UNUSED_PARAMETER") appliedGen: MutableState<Int>,
    visible: List<Channel>,
    scope: CoroutineScope,
    catId: State<String>,
    repo: QRepository,
    desk: GuideDesk,
    session: PlaybackSession,
    onPlay: (PlayArgs) -> Unit,
    playingId: MutableState<String?>,
    grid: State<Map<String, List<Programme>>>,
    onCatchup: (PlayArgs) -> Unit,
) {
    if (categoryMoveBlocked) return
    val n = nav.value
    when (n.pane) {
        // What OK does depends on the pane holding the D-pad.
        NavPane.Find, NavPane.Search -> onSearch()
        NavPane.Categories -> {
            val id = catRows.getOrNull(n.categoryIndex)?.id ?: return
            vm.setCategory(id)
            userLeftContent.value = false
            // Choosing a category returns the cursor to the first channel on the now slot and
            // clears userLeftContent.
            nav.value = n.copy(pane = NavPane.Content, itemIndex = 0, rowIndex = EpgMath.nowSlot(nowMs.value))
        }
        // A row outside the three choices falls back to the first, 24 hours.
        NavPane.Listings -> vm.setWindow(WindowChoices.getOrElse(n.rowIndex) { WindowChoices.first() })
        NavPane.Mini -> (playingCh ?: focused)?.let {
            playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlay, playingId, it, true)
        }
        else -> {
            val ch = focused ?: return
            val p = EpgMath.programmeAt(grid.value[ch.id].orEmpty(), EpgMath.slotStart(originMs, n.rowIndex))
            if (p != null) playProgramme(false, onCatchup, playingId, vm, visible, scope, catId, repo, desk, session, onPlay, ch, p)
            else playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlay, playingId, ch, false)
        }
    }
}

/** Saves a reminder (optionally with a recording) for [p] and arms its alarm. */
internal fun remindProgramme(context: Context, reminders: ReminderStore, ch: Channel, p: Programme, record: Boolean) {
    // The id joins channel id and start time, so the same programme on the same channel always
    // gets the same id. Alarms are rearmed after the store changes.
    reminders.add(
        ProgrammeReminder(
            id = "${ch.id}@${p.startMs}",
            channelId = ch.id,
            channelName = ch.name,
            title = p.title,
            startMs = p.startMs,
            url = ch.streamUrl,
            record = record,
            endMs = p.endMs,
        )
    )
    ReminderAlarms.rearm(context)
}

/**
 * The category filters menu of the focused category: its Favourite TV add/remove and, in the
 * shared guide, "Move category" for a provider category. Nothing opens when it offers nothing.
 */
internal fun openCategoryFilters(
    vm: GuideViewModel,
    catRows: List<CatRow>,
    cats: List<Category>,
    nav: NavState,
    categoryActions: CategoryLibraryActions,
    menuCategory: MutableState<Category?>,
    menuTarget: MutableState<Pair<Channel, Programme?>?>,
    menu: MutableState<List<TvMenuItem>?>,
) {
    val row = catRows.getOrNull(nav.categoryIndex) ?: return
    // A row id can be the raw category id (shared guide) or its PersonalGuidePolicy.group form
    // (personal guide). A row matching no category opens nothing.
    val category = cats.firstOrNull { it.id == row.id || PersonalGuidePolicy.group(it.id) == row.id } ?: return
    // "Move category" is added only in the shared guide and only for provider categories, so a row
    // such as "ALL" cannot be moved.
    val items = categoryActions.open(category) +
        listOfNotNull(if (!vm.personal && row.id in GuideCategoryOrder.providers(catRows.map { it.id })) TvMenuItem("arrange", "Move category") else null)
    if (items.isEmpty()) return
    menuTarget.value = null
    menuCategory.value = category
    menu.value = items
}

/** Picks [ch] up in the favourites' order and captures the order it is moved in. */
internal fun startChannelMove(
    scope: CoroutineScope,
    repo: QRepository,
    vm: GuideViewModel,
    visible: List<Channel>,
    ch: Channel,
    origin: NavState,
    channelMove: MutableState<GuideFavouriteChannelMove?>,
) {
    // Needs a personal channel scope and a pickup the draft accepts. Otherwise nothing starts.
    val library = vm.personalChannelScope.value ?: return
    val ids = visible.map { it.id }
    val draft = ReorderDraft.pickup(ids, ch.id) ?: return
    val token = System.nanoTime()
    // The move is shown at once, while the library order is still being captured. The nanoTime
    // token identifies this move.
    channelMove.value = GuideFavouriteChannelMove(token, library, listOf(library.playlistId, library.profileId), origin, draft)
    scope.launch {
        val ticket = repo.captureReorder(ReorderLane.FavouriteTv, ids)
        // A result for a move that was cancelled or replaced, with a missing or different token,
        // is dropped. A null ticket ends the move.
        val move = channelMove.value?.takeIf { it.token == token } ?: return@launch
        channelMove.value = if (ticket == null) null else move.copy(ticket = ticket, capturing = false)
    }
}

/** Saves the moved order of the favourite channels and checks that the library holds it. */
internal fun dropChannel(
    ctx: Context,
    scope: CoroutineScope,
    repo: QRepository,
    channelMove: MutableState<GuideFavouriteChannelMove?>,
) {
    val move = channelMove.value ?: return
    val ticket = move.ticket
    // OK is ignored until the ticket arrives and while the move is busy.
    if (move.busy || ticket == null) return
    // An order left as it was ends the move without writing anything.
    if (move.draft.unchanged) return finishChannelMove(channelMove, null, cancel = false)
    channelMove.value = move.copy(committing = true)
    scope.launch {
        val requested = move.draft.orderedIds
        val result = repo.commitReorder(ticket, requested)
        val actual = repo.observePersonalGuideChannels("FAV").first().map { it.id }
        // The save only counts when the policy accepts the commit result, the library identity and
        // the order read back. Otherwise a toast reports it. Either way the move ends, and the
        // D-pad stays where the channel was dropped.
        if (!GuideFavouriteMovePolicy.verified(result, move.library, repo.libraryScope.first(), requested, actual)) {
            Toast.makeText(ctx, "Could not save the order", Toast.LENGTH_SHORT).show()
        }
        finishChannelMove(channelMove, null, cancel = false)
    }
}

/** Ends a channel move; a cancel puts the D-pad back where the move started. */
internal fun finishChannelMove(
    channelMove: MutableState<GuideFavouriteChannelMove?>,
    nav: MutableState<NavState>?,
    cancel: Boolean,
) {
    val move = channelMove.value ?: return
    channelMove.value = null
    if (cancel && nav != null) nav.value = move.origin
}

/** Saves the moved order of the guide's categories (which makes the order manual). */
internal fun dropCategory(
    ctx: Context,
    scope: CoroutineScope,
    repo: QRepository,
    categoryDraft: MutableState<ReorderDraft?>,
) {
    val draft = categoryDraft.value ?: return
    // An unmoved draft clears without saving.
    if (draft.unchanged) { categoryDraft.value = null; return }
    scope.launch {
        // The lane's own order is captured; the moved rail order (the same categories) replaces it.
        val ticket = repo.readReorder(ReorderLane.GuideCategories)?.let { repo.captureReorder(ReorderLane.GuideCategories, it.visible) }
        val result = ticket?.let { repo.commitReorder(it, draft.orderedIds) } ?: ReorderResult.Stale
        // Both Saved and Unchanged count as success. Any other result shows the toast.
        if (result != ReorderResult.Saved && result != ReorderResult.Unchanged) {
            Toast.makeText(ctx, "Could not save the order", Toast.LENGTH_SHORT).show()
        }
        // Compared by identity, so a newer draft started during the save is not cleared.
        if (categoryDraft.value === draft) categoryDraft.value = null
    }
}

/** Drops a category move unsaved and puts the D-pad back on the category where it was. */
internal fun cancelCategoryMove(
    categoryDraft: MutableState<ReorderDraft?>,
    catRows: List<CatRow>,
    nav: MutableState<NavState>,
) {
    val draft = categoryDraft.value ?: return
    categoryDraft.value = null
    val before = GuideCategoryOrder.order(catRows.map { it.id }, emptyList(), false, draft.originalIds)
    // The index is rebuilt from the draft's original order, and an id not found falls back to row
    // 0.
    nav.value = nav.value.copy(pane = NavPane.Categories, categoryIndex = before.indexOf(draft.pickedId).coerceAtLeast(0))
}
