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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import tv.q.player.data.model.Channel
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
    val visible by vm.channels.collectAsState()
    val grid = vm.grid.collectAsState()
    val windowHours = vm.windowHours.collectAsState()
    val catId = vm.categoryId.collectAsState()
    val deskUi = desk.ui.collectAsState()
    val epgStatus by repo.epgStatus.collectAsState()
    val recActive = recordings.active.collectAsState()
    val nowById = repo.cachedNowNext.collectAsState()
    val idleSeconds by settings.guideIdleSeconds.collectAsState(GuideIdle.DefaultSec)
    val reminderChanges by ReminderChanges.changes.collectAsState()
    val reminderMarkers = remember(reminderChanges) {
        reminders.all().associate { ProgrammeReminderKey(it.channelId, it.startMs) to it.record }
    }
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    val originMs = EpgMath.originMs(nowMs.value)
    val slotCount = EpgMath.slotCount(windowHours.value)
    val catRows = remember(cats, vm.personal) {
        if (vm.personal) listOf(CatRow(PersonalGuidePolicy.Favourites, "Favourites")) + cats.map { CatRow(PersonalGuidePolicy.group(it.id), it.name) }
        else listOf(CatRow("ALL", "All channels")) + cats.map { CatRow(it.id, it.name) }
    }
    val nav = remember { mutableStateOf(NavState(NavPane.Content, rowIndex = EpgMath.nowSlot(nowMs.value))) }
    val playingId = remember { mutableStateOf(session.currentId) }
    val appliedGen = remember { mutableStateOf(-1) }
    val userLeftContent = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf<List<TvMenuItem>?>(null) }
    val menuTarget = remember { mutableStateOf<Pair<Channel, Programme?>?>(null) }
    val lastInput = remember { mutableStateOf(System.currentTimeMillis()) }

    DisposableEffect(session) {
        session.acquire("guide")
        GuideScreenOnDispose(session)
    }
    // The clock moves the now-line; the idle timeout hands the guide back to the playing channel.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            nowMs.value = System.currentTimeMillis()
            val playing = playingId.value?.let { id -> visible.firstOrNull { it.id == id } }
            if (playing != null && menu.value == null && GuideIdle.due(nowMs.value - lastInput.value, idleSeconds)) {
                lastInput.value = nowMs.value
                onPlayChannel(playing.toPlay("guide"))
            }
        }
    }
    // A landing request from the desk (return from the player, opened on a channel) moves the row.
    LaunchedEffect(deskUi.value.generation, visible) {
        val ui = deskUi.value
        val index = GuideDesk.highlightIndex(visible.map { it.id }, ui.channelId) ?: return@LaunchedEffect
        if (!GuideDesk.shouldApply(appliedGen.value, ui.generation, userLeftContent.value)) return@LaunchedEffect
        appliedGen.value = ui.generation
        nav.value = nav.value.copy(pane = ui.pane, itemIndex = index)
    }
    LaunchedEffect(catRows, catId.value) {
        nav.value = nav.value.copy(categoryIndex = catRows.indexOfFirst { it.id == catId.value }.coerceAtLeast(0))
    }
    LaunchedEffect(visible, GuideGridLoad.band(nav.value.itemIndex)) {
        vm.load(nav.value.itemIndex, EpgMath.slotStart(originMs, EpgMath.viewportStart(nav.value.rowIndex, slotCount)))
        vm.prefetchNeighbors(catRows.map { it.id })
    }

    val focused = visible.getOrNull(nav.value.itemIndex)
    val playingCh = playingId.value?.let { id -> visible.firstOrNull { it.id == id } }
    val layout = NavLayout(
        NavLayout.Kind.Guide,
        categoryCount = catRows.size,
        itemCount = visible.size,
        grid = false,
        hasMini = true,
        listingsCount = WindowChoices.size,
    )
    fun focusedProgramme(): Programme? = focused?.let {
        EpgMath.programmeAt(grid.value[it.id].orEmpty(), EpgMath.slotStart(originMs, nav.value.rowIndex))
    }
    fun openMenu() {
        val ch = focused ?: return
        val p = focusedProgramme()
        menuTarget.value = ch to p
        menu.value = channelMenuItems(
            favourite = false,
            recording = recActive.value?.channelId == ch.id,
            includeExit = false,
            canRemind = p?.isFuture(nowMs.value) == true,
            showReminders = true,
        )
    }
    fun applyMenu(item: TvMenuItem) {
        val (ch, p) = menuTarget.value ?: return
        menu.value = null
        when (item.id) {
            "play" -> playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlayChannel, playingId, ch, true)
            "remind", "remindrec" -> if (p != null) remindProgramme(ctx, reminders, ch, p, item.id == "remindrec")
            "rec" -> if (p != null && p.isFuture(nowMs.value)) remindProgramme(ctx, reminders, ch, p, true)
                else recordings.toggle(ctx, ch.streamUrl, p?.title ?: ch.name, ch.id, ch.name, p?.title.orEmpty())
            "reminders" -> onOpenReminders()
        }
    }

    TvNavFrame(
        layout = layout,
        nav = nav.value,
        onNav = { lastInput.value = System.currentTimeMillis(); nav.value = clamp(it, layout) },
        onSelect = {
            lastInput.value = System.currentTimeMillis()
            playFocused(
                false, onSearch, catRows, vm, playingCh, focused, originMs, nav, nowMs, userLeftContent, deskUi,
                appliedGen, visible, scope, catId, repo, desk, session, onPlayChannel, playingId, grid, onPlayArchive,
            )
        },
        onBack = {
            when {
                menu.value != null -> menu.value = null
                GuideBack.toCategories(nav.value.pane) -> nav.value = nav.value.copy(pane = NavPane.Categories)
                else -> onOpenHub()
            }
            true
        },
        modifier = Modifier.fillMaxSize(),
        onMenu = { openMenu() },
        onLongPress = { openMenu() },
        onMini = {
            val ch = playingCh ?: focused
            if (ch != null) playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlayChannel, playingId, ch, true)
        },
        overlayOpen = menu.value != null,
        onDpad = { key ->
            lastInput.value = System.currentTimeMillis()
            val n = nav.value
            when {
                n.pane == NavPane.Content && key == Dpad.Left -> {
                    nav.value = if (n.rowIndex > 0) n.copy(rowIndex = n.rowIndex - 1) else n.copy(pane = NavPane.Categories)
                    userLeftContent.value = nav.value.pane != NavPane.Content
                    true
                }
                n.pane == NavPane.Content && key == Dpad.Right -> {
                    nav.value = if (n.rowIndex < slotCount - 1) n.copy(rowIndex = n.rowIndex + 1)
                        else n.copy(pane = NavPane.Listings, rowIndex = WindowChoices.indexOf(windowHours.value).coerceAtLeast(0))
                    true
                }
                n.pane == NavPane.Listings && key == Dpad.Left -> {
                    nav.value = n.copy(pane = NavPane.Content, rowIndex = EpgMath.nowSlot(nowMs.value))
                    true
                }
                else -> false
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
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
                find = {},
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
            val openMenu = menu.value
            if (openMenu != null) {
                TvMenuOverlay(
                    title = menuTarget.value?.let { (ch, p) -> p?.title ?: ch.name }.orEmpty(),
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
    if (!p.isPast()) return playChannel(false, vm, visible, scope, catId, repo, desk, session, onPlay, playingId, ch, false)
    desk.markPlaying(ch.id, if (vm.personal) "" else catId.value)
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
        NavPane.Find, NavPane.Search -> onSearch()
        NavPane.Categories -> {
            val id = catRows.getOrNull(n.categoryIndex)?.id ?: return
            vm.setCategory(id)
            userLeftContent.value = false
            nav.value = n.copy(pane = NavPane.Content, itemIndex = 0, rowIndex = EpgMath.nowSlot(nowMs.value))
        }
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
