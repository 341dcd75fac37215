/*
 * Builds a TV screen that lists recordings and upcoming reminders and is driven entirely through
 * one D-pad frame. Data from the recording manager, the reminder store, the settings and the
 * playback session feeds two derived models. The first is a cinema page, used for lookups and
 * drawing in library mode. The second is a flat row list, used for focus repair, scrolling and the
 * reminders-only list. A single NavState records which pane and item hold focus. Select plays a
 * playable row or opens its menu, and while that menu is open the D-pad and Back go to the menu
 * instead of the frame.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import tv.q.player.data.model.NowNext
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderAlarms
import tv.q.player.player.ReminderChanges
import tv.q.player.player.ReminderStore
import tv.q.player.player.StorageReport
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.clock.PageClock
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.menu.reduceMenu
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.theme.LiveOnAir
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit
import tv.q.player.ui.mylist.recordingPoster
import coil.compose.AsyncImage
import androidx.compose.ui.layout.ContentScale
import androidx.compose.runtime.produceState
/**
 * Recordings library: storage read-outs, the cinema desk and the row menu inside one D-pad frame. */
@Composable
internal fun RecordingsScreen(
    onHub: (Hub) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onBack: () -> Unit = { onHub(Hub.Home) },
    recordings: RecordingManager = koinInject(),
    reminders: ReminderStore = koinInject(),
    session: PlaybackSession = koinInject(),
    /** Reminders-only mode: the screen becomes the "All reminders" page, without recordings and space read-outs. */
    remindersOnly: Boolean = false,
    /** Set by the hub-level "recordings" route; the page looks and acts the same either way. */
    topLevel: Boolean = false,
) {
    val tokens = LocalQ.current
    val ctx = LocalContext.current
    // This scope is tied to the composition, so any delete launched on it is cancelled if the
    // screen leaves composition.
    val indexWork = rememberCoroutineScope()
    val recordingFiles by recordings.recordings.collectAsStateWithLifecycle()
    val recordingMessage by recordings.message.collectAsStateWithLifecycle()
    val recordingActive by recordings.active.collectAsStateWithLifecycle()
    // Free/total space of the chosen recordings folder, refreshed while the screen is open.
    val settings: SettingsStore = koinInject()
    val recordDirState = settings.recordDirPath.collectAsStateWithLifecycle("")
    val recordDir by recordDirState
    var spaceFree by remember { mutableStateOf<Long?>(null) }
    var spaceTotal by remember { mutableStateOf<Long?>(null) }
    // The effect is keyed on the folder and the mode, so picking another folder restarts the loop
    // and measures at once. Leaving the screen cancels the loop at its delay.
    LaunchedEffect(recordDir, remindersOnly) {
        if (remindersOnly) return@LaunchedEffect  // "All reminders" doesn't show the recordings-space chips.
        while (true) {
            // Filesystem measurement runs on the IO dispatcher, keeping it off the main thread.
            // The first value of the pair feeds the free chip and the second the total.
            val measured = withContext(Dispatchers.IO) { measureStorage(ctx, recordDirState) }
            spaceFree = measured.first
            spaceTotal = measured.second
            delay(15_000L)
        }
    }
    val preview by session.preview.collectAsStateWithLifecycle()
    // Falls back to the session's last live channel when the preview has no channel. If both are
    // null, openLive returns without playing.
    val watching = preview.channel ?: session.lastLive
    // Acquire and release use the same tag and run exactly once each, on entering and leaving
    // composition.
    DisposableEffect(Unit) {
        session.acquire("recordings")
        onDispose { session.releaseOwner("recordings") }
    }

    // Reminders still ahead (or recordings still running), recomputed on every store change, soonest first.
    val changes by ReminderChanges.changes.collectAsStateWithLifecycle()
    val upcoming =
        remember(changes) {
            val now = System.currentTimeMillis()
            reminders.all().filter { it.startMs > now || (it.record && it.endMs > now) }.sortedBy { it.startMs }
        }
    // Asks for a scan once per entry into composition, and the recordings flow delivers the result
    // afterwards.
    LaunchedEffect(Unit) { recordings.requestScan() }
    val page = remember(recordingFiles, upcoming, recordingActive, remindersOnly) {
        // The programme title falls back to the status title when blank. The subtitle omits a
        // blank channel name, so it reads either "News  ·  Hold Select to stop" or just "Hold
        // Select to stop".
        val live = recordingActive?.let { status ->
            RecordingsRow(
                "live",
                status.programmeTitle.ifBlank { status.title },
                listOfNotNull(status.channelName.takeIf { it.isNotBlank() }, "Hold Select to stop")
                    .joinToString("  \u00b7  "),
                "live",
                reminderId = status.reminderId,
            )
        }
        // In reminders-only mode the page gets no recordings and no live row, so it holds
        // reminders alone.
        RecordingsDesk.cinema(
            if (remindersOnly) emptyList() else recordingFiles,
            upcoming,
            System.currentTimeMillis(),
            if (remindersOnly) null else live,
        )
    }
    val deskTitle = if (remindersOnly) "All reminders" else "Recordings"
    val rows = remember(recordingFiles, upcoming, remindersOnly, recordingActive) {
        // In reminders-only mode, reminders that record are filtered out, leaving plain alerts
        // only.
        val deskRows = RecordingsDesk.rows(
            if (remindersOnly) emptyList() else recordingFiles,
            if (remindersOnly) upcoming.filter { !it.record } else upcoming,
            System.currentTimeMillis(),
            !remindersOnly,
        ).map { row ->
            if (remindersOnly && row.kind == "empty") {
                // Only the empty placeholder is retitled, and only in reminders-only mode.
                row.copy(
                    title = "No upcoming reminders",
                    subtitle = "Hold Select on a future Guide programme to set a reminder",
                )
            } else {
                row
            }
        }
        val status = recordingActive
        // For example, an active recording with desk rows [empty] yields [live]. With desk rows
        // [heading, a, b] it yields [live, heading, a, b].
        if (!remindersOnly && status != null) {
            // A running recording leads the list and replaces the empty placeholder.
            listOf(
                RecordingsRow(
                    "live",
                    status.programmeTitle.ifBlank { status.title },
                    listOfNotNull(status.channelName.takeIf { it.isNotBlank() }, "Hold Select to stop")
                        .joinToString("  \u00b7  "),
                    "live",
                    reminderId = status.reminderId,
                ),
            ) + deskRows.filter { it.kind != "empty" }
        } else {
            deskRows
        }
    }

    // Focus starts in the content pane, with the Recordings position in the hub bar as the second
    // argument.
    val navState = remember { mutableStateOf(NavState(NavPane.Content, Hub.bar.indexOf(Hub.Recordings))) }
    var nav by navState
    val menuState = remember { mutableStateOf<List<TvMenuItem>?>(null) }
    var menu by menuState
    val menuIndexState = remember { mutableStateOf(0) }
    var menuIndex by menuIndexState
    var menuTitle by remember { mutableStateOf(deskTitle) }
    var menuRow by remember { mutableStateOf<RecordingsRow?>(null) }
    // The layout is rebuilt only when the row count changes. It keeps at least one item, so an
    // empty list still leaves the content pane a slot.
    val layout = remember(rows.size) {
        NavLayout(
            NavLayout.Kind.Live,
            Hub.bar.size,
            0,
            rows.size.coerceAtLeast(1),
            contentDriven = true,
            wrap = false,
        )
    }
    // Keep the content focus on a row that can take it.
    LaunchedEffect(rows) {
        // Focus is repaired only while it is in the content pane. If the current index is out of
        // range or its kind is rejected by focusable, focus jumps to the first accepted row. If no
        // row is accepted, focus stays where it is.
        if (nav.pane == NavPane.Content) {
            val current = rows.getOrNull(nav.itemIndex)
            if (current == null || !RecordingsDesk.focusable(current.kind)) {
                val first = rows.indexOfFirst { RecordingsDesk.focusable(it.kind) }
                if (first >= 0) nav = nav.copy(itemIndex = first)
            }
        }
    }
    val listState = rememberLazyListState()
    val fingerScroll = listsFollowFinger()
    LaunchedEffect(fingerScroll, nav.itemIndex, rows.size) {
        // When lists follow the finger, scrolling is left to touch, and this effect does nothing.
        if (fingerScroll) return@LaunchedEffect
        if (nav.pane != NavPane.Content || rows.isEmpty()) return@LaunchedEffect
        // Clamps a stale index; for example, index 5 with three rows becomes 2. Then, with rows
        // [heading, a, b] and focus on a at index 1, the target moves back to 0 so the heading
        // shows.
        var target = nav.itemIndex.coerceIn(0, rows.lastIndex)
        // Keep a section heading in view above its first row.
        if (rows.getOrNull(target - 1)?.kind == "heading") target -= 1
        // Any failure from scrolling is caught, so it never escapes the effect.
        runCatching { listState.scrollToItem(target.coerceAtLeast(0)) }
    }

    // Plays whichever channel the mini preview shows, as live play arguments tagged with the
    // "recordings" source.
    fun openLive() {
        val channel = watching ?: return
        onPlay(channel.toPlay("recordings"))
    }

    // Rows without a file path are ignored. A saved file plays as non-live MOVIE content from
    // the "recordings" source, with the recording id (or the row id) as its id.
    fun playRow(row: RecordingsRow) {
        val uri = row.path.ifBlank { null } ?: return
        onPlay(PlayArgs("MOVIE", row.recordingId.ifBlank { row.id }, uri, row.title, source = "recordings"))
    }

    // Stores the row and title before setting the menu, and resets the highlight to the top, so
    // every opening starts at the first item.
    fun openMenu(row: RecordingsRow) {
        menuRow = row
        menuTitle = row.title.orEmpty()
        menuIndex = 0
        menu = RecordingsDesk.menuFor(row)
    }

    // The menu is cleared before acting, so playback or a delete starts with the overlay already
    // gone. Delete runs on the composition scope rather than inline, and unknown ids do nothing.
    fun applyMenu(item: TvMenuItem) {
        val row = menuRow ?: return
        menu = null
        when (item.id) {
            "play" -> playRow(row)
            "delete" -> indexWork.launch(Dispatchers.IO) { recordings.delete(row.recordingId) }
            "cancel" -> row.reminderId?.let {
                reminders.remove(it)
                ReminderAlarms.cancel(ctx, it)
            }
            "stop" -> recordings.stop(ctx)
        }
    }

    // Navigation changes from the frame are ignored while a menu is open, which freezes focus
    // under the overlay.
    TvNavFrame(
        layout,
        nav,
        { next -> if (menu == null) nav = next },
        {
            val open = menu
            when {
                // With a menu open, Select applies the highlighted item, and an out-of-range
                // highlight does nothing.
                open != null -> open.getOrNull(menuIndex)?.let { applyMenu(it) }
                nav.pane == NavPane.Mini -> openLive()
                nav.pane == NavPane.Content -> {
                    // Reminders-only mode reads the flat list by item index. Library mode resolves
                    // the focused tile on the page by row and item index, since the cinema layout
                    // is addressed in two dimensions.
                    val row = if (remindersOnly) rows.getOrNull(nav.itemIndex) else page.rowAt(nav.rowIndex, nav.itemIndex)
                    if (row != null) {
                        if (RecordingsDesk.canPlay(row.kind)) playRow(row) else openMenu(row)
                    }
                }
                else -> Unit
            }
        },
        {
            // Back closes an open menu first.
            if (menu != null) menu = null else onBack()
            true
        },
        Modifier.background(tokens.bg),
        {
            // This action opens the menu for the focused content row, whether or not it is
            // playable, and only when no menu is already showing.
            if (nav.pane == NavPane.Content && menu == null) {
                val row = if (remindersOnly) rows.getOrNull(nav.itemIndex) else page.rowAt(nav.rowIndex, nav.itemIndex)
                if (row != null) openMenu(row)
            }
        },
        ::openLive,
        onDpad = { dpad ->
            val open = menu
            if (open != null) {
                // The highlight is clamped at both ends. With three items, Up at 0 stays 0 and
                // Down at 2 stays 2. Left and Right change nothing.
                when (dpad) {
                    Dpad.Up -> menuIndex = (menuIndex - 1).coerceAtLeast(0)
                    Dpad.Down -> menuIndex = (menuIndex + 1).coerceAtMost(open.lastIndex)
                    else -> Unit
                }
                // The key is reported as handled while the menu is open, even for directions the
                // menu ignores.
                true
            } else {
                // With no menu open, the page moves focus itself: through the cinema zones, or the
                // reminders list.
                handleDpad(remindersOnly, page, rows, menuState, menuIndexState, navState, dpad)
            }
        },
        overlayOpen = menu != null,
    ) {
        Column(Modifier.fillMaxSize().background(tokens.bg)) {
            Row(Modifier.fillMaxWidth().height(MiniPreviewHeight)) {
                Box(
                    Modifier.width(MiniPreviewWidth).height(MiniPreviewHeight)
                        .padding(start = 12.dp, top = 4.dp, end = 8.dp),
                ) {
                    // Passes empty now/next information, so the compact preview gets no programme
                    // details.
                    MiniPreview(
                        session,
                        watching,
                        NowNext(null, null),
                        ::openLive,
                        highlighted = nav.pane == NavPane.Mini,
                        useTextureView = true,
                    )
                }
                Column(
                    Modifier.weight(1f).padding(top = 8.dp, end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            QMark(Modifier.size(32.dp))
                            Text(
                                if (remindersOnly) "YOUR REMINDERS" else "YOUR LIBRARY",
                                modifier = Modifier.padding(start = 16.dp),
                                color = tokens.ice,
                                fontSize = 11.sp,
                                fontFamily = Outfit,
                            )
                        }
                        RecordingsClock()
                    }
                    Text(
                        deskTitle,
                        color = tokens.text,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Outfit,
                    )
                    // Shows the focused row's title. In library mode, with no focused tile, it
                    // falls back to the page's heroWhen, then to "Recordings" when that is blank.
                    val focusLine = if (remindersOnly) {
                        rows.getOrNull(nav.itemIndex)?.title ?: "Reminders"
                    } else {
                        page.rowAt(nav.rowIndex, nav.itemIndex)?.title ?: page.heroWhen.ifBlank { "Recordings" }
                    }
                    Text(focusLine, color = tokens.muted, fontSize = 14.sp, fontFamily = Outfit, maxLines = 2)
                    // The manager's message takes priority, then the active recording's phase and
                    // title, then the default line.
                    val statusLine = recordingMessage
                        ?: recordingActive?.let { "${it.phase} \u00b7 ${it.title}" }
                        ?: "Live TV keeps playing while you browse"
                    Text(statusLine, color = tokens.muted, fontSize = 11.sp, fontFamily = Outfit)
                    if (!remindersOnly) {
                        // Both values stay null until the first measurement completes.
                        RecordingSpaceBar(spaceFree, spaceTotal)
                    }
                }
            }
            DeskHubRow(Hub.Recordings, nav, onHub)
            Column(
                Modifier.weight(1f).fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
            ) {
                if (!remindersOnly) {
                    // Tapping a tile first moves focus to it, then applies the same play-or-menu
                    // rule as Select.
                    CinemaLayout(page, nav.rowIndex, nav.itemIndex) { rowIndex, itemIndex ->
                        nav = nav.copy(pane = NavPane.Content, rowIndex = rowIndex, itemIndex = itemIndex)
                        val row = page.rowAt(rowIndex, itemIndex)
                        if (row != null) {
                            if (RecordingsDesk.canPlay(row.kind)) playRow(row) else openMenu(row)
                        }
                    }
                } else {
                    Text(
                        if (remindersOnly) "Upcoming reminders" else "Scheduled, saved, and reminders",
                        color = tokens.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Outfit,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (remindersOnly) {
                            "Select a reminder to cancel it \u00b7 Back returns to your programme"
                        } else {
                            "Three lists. Scheduled waits. Saved can be played. Reminders only alert."
                        },
                        color = tokens.muted,
                        fontSize = 12.sp,
                        fontFamily = Outfit,
                    )
                    Spacer(Modifier.height(14.dp))
                    val shape = RoundedCornerShape(16.dp)
                    Box(
                        Modifier.fillMaxSize().clip(shape)
                            .background(if (remindersOnly) tokens.surface.copy(alpha = 0.1f) else tokens.surface)
                            .then(if (remindersOnly) Modifier else Modifier.border(1.dp, tokens.stroke, shape)),
                    ) {
                        val followFinger = listsFollowFinger()
                        // Touch scrolling is enabled only when lists follow the finger; otherwise
                        // the scroll effect above moves this list.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 6.dp),
                            state = listState,
                            userScrollEnabled = followFinger,
                        ) {
                            // Items are keyed by row id, so ids must be unique across rows, or the
                            // lazy list throws.
                            itemsIndexed(rows, key = { _, r -> r.id }) { index, row ->
                                CinemaLine(
                                    row,
                                    nav.pane == NavPane.Content && nav.itemIndex == index,
                                    row.kind,
                                    0.dp,
                                ) {
                                    // A tap moves focus to the tapped line before playing it or
                                    // opening its menu, keeping focus and action in step.
                                    nav = nav.copy(pane = NavPane.Content, itemIndex = index)
                                    if (RecordingsDesk.canPlay(row.kind)) playRow(row) else openMenu(row)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The overlay is drawn last inside the frame, so it sits above the screen. Its dismiss
        // action simply clears the menu.
        menu?.let { items ->
            TvMenuOverlay(menuTitle, items, menuIndex, { applyMenu(it) }, { menu = null })
        }
    }
}

private fun handleDpad(
    listMode: Boolean,
    page: CinemaPage,
    rows: List<RecordingsRow>,
    menuState: MutableState<List<TvMenuItem>?>,
    indexState: MutableState<Int>,
    navState: MutableState<NavState>,
    dpad: Dpad
): Boolean {
    menuState.value?.let { items ->
        if (dpad == Dpad.Ok || dpad == Dpad.Back) return false
        indexState.value = reduceMenu(indexState.value, dpad, items.size)
        return true
    }
    // Left and Right keep hubIndex within 0..Hub.bar.lastIndex; for example, Left at index 0
    // stays at 0.
    if (navState.value.pane == NavPane.Hub && dpad in listOf(Dpad.Left, Dpad.Right, Dpad.Up, Dpad.Down)) {
        navState.value = when (dpad) {
            Dpad.Left -> navState.value.copy(hubIndex = maxOf(navState.value.hubIndex - 1, 0))
            Dpad.Right -> navState.value.copy(hubIndex = minOf(navState.value.hubIndex + 1, Hub.bar.lastIndex))
            Dpad.Up -> navState.value.copy(pane = NavPane.Mini)
            else -> {
                // Down from the hub picks the entry zone. It is 0 in list mode or when a hero
                // exists. Otherwise it is 2 if saved is non-empty or reminders is empty, and 3
                // if not. For example, with no hero, no saved items and two reminders, the
                // zone is 3.
                val zone = when {
                    listMode || page.hero != null -> 0
                    page.saved.isNotEmpty() || page.reminders.isEmpty() -> 2
                    else -> 3
                }
                navState.value.copy(
                    pane = NavPane.Content, rowIndex = zone,
                    itemIndex = if (listMode) {
                        // indexOfFirst returns -1 when no row is focusable, and coerceAtLeast
                        // turns that into 0.
                        rows.indexOfFirst { RecordingsDesk.focusable(it.kind) }.coerceAtLeast(0)
                    } else 0
                )
            }
        }
        return true
    }
    // Down from the mini player always lands on the hub.
    if (navState.value.pane == NavPane.Mini && dpad == Dpad.Down) {
        navState.value = navState.value.copy(pane = NavPane.Hub)
        return true
    }
    if (navState.value.pane == NavPane.Content && !listMode && dpad in listOf(Dpad.Up, Dpad.Down, Dpad.Left, Dpad.Right)) {
        // CinemaFocus.move receives one flag per direction plus the hero presence and zone
        // sizes. It answers either toHub or a new zone and index.
        val result = CinemaFocus.move(
            navState.value.rowIndex, navState.value.itemIndex, dpad == Dpad.Down, dpad == Dpad.Up,
            dpad == Dpad.Right, dpad == Dpad.Left, page.hero != null, page.later.size, page.saved.size, page.reminders.size
        )
        navState.value = if (result.toHub) {
            navState.value.copy(pane = NavPane.Hub)
        } else {
            navState.value.copy(pane = NavPane.Content, rowIndex = result.zone, itemIndex = result.index)
        }
        return true
    }
    // Only list mode reaches this branch for Up and Down, since grid content returns above.
    if (navState.value.pane == NavPane.Content && (dpad == Dpad.Up || dpad == Dpad.Down)) {
        // Up from the first focusable row hands focus back to the hub.
        val firstFocusable = rows.indexOfFirst { RecordingsDesk.focusable(it.kind) }.coerceAtLeast(0)
        if (dpad == Dpad.Up && navState.value.itemIndex <= firstFocusable) {
            navState.value = navState.value.copy(pane = NavPane.Hub)
            return true
        }
        // RecordingsDesk.step chooses the next index from the current one in the pressed
        // direction.
        navState.value = navState.value.copy(
            pane = NavPane.Content,
            itemIndex = RecordingsDesk.step(rows, navState.value.itemIndex, dpad == Dpad.Down)
        )
        return true
    }
    // Unhandled keys, such as Left or Right in list content, return false so the caller can
    // handle them.
    return false
}

/*
 * Renders one focusable recording entry for the recordings screen by wrapping NavHighlightBox, so
 * focus drives the highlight and clicks go straight to the caller's onClick.
 */
// Draws a single recording line: a highlighted row with the title, an optional subtitle
// and an optional trailing label. A width of 0.dp makes the line fill the available width.
@Composable
private fun CinemaLine(row: RecordingsRow, focused: Boolean, trailing: String, width: Dp = 0.dp, onClick: () -> Unit) {
    val q = LocalQ.current
    // Selected is hard-wired to false, so only focus changes the highlight; the fixed 56.dp height
    // keeps every line the same height whether or not a subtitle shows.
    NavHighlightBox(
        selected = false,
        focused = focused,
        onClick = onClick,
        modifier = Modifier
            .then(if (width > 0.dp) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(56.dp)
            .padding(vertical = 2.dp),
        cornerRadius = 10.dp,
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column only the space left after the trailing label, so
            // long titles ellipsize instead of pushing the label off the row.
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                Text(row.title, color = q.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = outfit, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // A blank subtitle (empty or whitespace) is skipped, leaving the title alone and
                // centered vertically by the Row.
                if (row.subtitle.isNotBlank()) {
                    Text(row.subtitle, color = q.muted, fontSize = 12.sp, fontFamily = outfit, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // The same blank check applies to the trailing label, which has no maxLines and so
            // keeps its full width.
            if (trailing.isNotBlank()) {
                Text(trailing, color = q.ice, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
            }
        }
    }
}

/*
 * Composables draw a two-column recordings screen: a hero card, an optional "also scheduled" strip
 * and a saved list on the left, and a reminders sidebar on the right. Focus is held by the caller
 * as a zone and index pair. Each row compares that pair with its own zone and position to decide
 * its highlight, and clicks report back the same pair through onPick. When lists do not follow the
 * finger, an effect scrolls the focused zone's list to the clamped index. CinemaHeroContent fills
 * the hero card, and CinemaItem draws one row for any of the three lists.
 */
/** Zones: 0 hero, 1 also-scheduled, 2 saved, 3 reminders sidebar. */
@Composable
private fun CinemaLayout(
    page: CinemaPage,
    zone: Int,
    index: Int,
    onPick: (Int, Int) -> Unit,
) {
    val q = LocalQ.current
    // Each list gets its own remembered LazyListState, so scroll positions survive recomposition
    // and the effect below can scroll a list directly.
    val savedState = rememberLazyListState()
    val reminderState = rememberLazyListState()
    val laterState = rememberLazyListState()
    val followFinger = listsFollowFinger()

    // The effect is keyed on the list sizes as well as on focus, so it clamps and scrolls again
    // when a list grows or shrinks under an unchanged index.
    LaunchedEffect(followFinger, zone, index, page.saved.size, page.reminders.size, page.later.size) {
        // In follow-finger mode the user scrolls the lists by touch, so the effect does not move
        // them.
        if (followFinger) return@LaunchedEffect
        when (zone) {
            // The isNotEmpty guard is required because an empty list has lastIndex -1, and
            // coerceIn(0, -1) throws. For example, with 3 later rows and index 5, coerceIn gives 2
            // and the list scrolls to its last row. Zone 0 has no list, so it never scrolls.
            1 -> if (page.later.isNotEmpty()) laterState.scrollToItem(index.coerceIn(0, page.later.lastIndex))
            2 -> if (page.saved.isNotEmpty()) savedState.scrollToItem(index.coerceIn(0, page.saved.lastIndex))
            3 -> if (page.reminders.isNotEmpty()) reminderState.scrollToItem(index.coerceIn(0, page.reminders.lastIndex))
        }
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The left column takes whatever width the fixed 260dp sidebar leaves, minus 12dp of end
        // padding.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().padding(end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The hero always reports itself as zone 0 with index 0. Its card shrinks to 68dp when
            // both the later and saved lists are shown, and is 84dp otherwise. With no hero, a
            // plain text line takes its place.
            page.hero?.let { hero ->
                NavHighlightBox(
                    selected = false,
                    focused = zone == 0,
                    onClick = { onPick(0, 0) },
                    modifier = Modifier.fillMaxWidth().height(if (page.later.isNotEmpty() && page.saved.isNotEmpty()) 68.dp else 84.dp),
                    cornerRadius = 14.dp,
                ) {
                    CinemaHeroContent(page, hero, q, onPick)
                }
            } ?: Text("Nothing scheduled", color = q.muted, fontSize = 14.sp, fontFamily = outfit)

            // The 56dp height is a little less than one 58dp row, so the strip shows about one row
            // and the rest are reached by scrolling.
            if (page.later.isNotEmpty()) {
                Text("ALSO SCHEDULED", color = q.ice, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
                LazyColumn(
                    state = laterState,
                    userScrollEnabled = listsFollowFinger(),
                    modifier = Modifier.height(56.dp),
                ) {
                    // Keys use row.id, so ids must be unique within each list, because LazyColumn
                    // rejects duplicate keys.
                    itemsIndexed(page.later, key = { _, row -> row.id }) { pos, row ->
                        CinemaItem(1, zone, index, onPick, pos, row)
                    }
                }
            }

            // The SAVED header is always drawn, even when the list is empty.
            Text("SAVED", color = q.ice, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
            if (page.saved.isEmpty()) {
                Text("None saved yet", color = q.muted, fontSize = 13.sp, fontFamily = outfit)
            } else {
                // Weight 1f lets the saved list fill the column height that remains under the hero
                // and strip. The 28dp bottom padding lets the last row scroll clear of the bottom
                // edge.
                LazyColumn(
                    state = savedState,
                    contentPadding = PaddingValues(bottom = 28.dp),
                    userScrollEnabled = listsFollowFinger(),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    itemsIndexed(page.saved, key = { _, row -> row.id }) { pos, row ->
                        CinemaItem(2, zone, index, onPick, pos, row)
                    }
                }
            }
        }

        // Clipping comes before the background so the translucent fill gets rounded corners. The
        // padding comes after it, so it insets the content inside the fill.
        Column(
            modifier = Modifier.width(260.dp).fillMaxHeight()
                .clip(RoundedCornerShape(14.dp))
                .background(q.surface.copy(alpha = 0.45f))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("REMINDERS", color = q.ice, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold)
            Text("Alerts only. OK cancels.", color = q.muted, fontSize = 11.sp, fontFamily = outfit, modifier = Modifier.padding(bottom = 8.dp))
            if (page.reminders.isEmpty()) {
                Text("None set", color = q.muted, fontSize = 13.sp, fontFamily = outfit)
            } else {
                LazyColumn(
                    state = reminderState,
                    userScrollEnabled = listsFollowFinger(),
                    modifier = Modifier.weight(1f),
                ) {
                    // Reminder rows are reported as zone 3, matching the scroll effect's case for
                    // this list.
                    itemsIndexed(page.reminders, key = { _, row -> row.id }) { pos, row ->
                        CinemaItem(3, zone, index, onPick, pos, row)
                    }
                }
            }
        }
    }
}

@Composable
private fun CinemaHeroContent(
    page: CinemaPage,
    hero: RecordingsRow,
    q: QTokens,
    onPick: (Int, Int) -> Unit,
) {
    // The thumbnail takes 22% of the card's width, and the text column takes the rest.
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        CinemaThumb(
            item = hero,
            q = q,
            modifier = Modifier.height(72.dp).fillMaxWidth(0.22f).clip(RoundedCornerShape(10.dp)),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
            Text(hero.title, color = q.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit, maxLines = 1)
            Text(hero.subtitle, color = q.muted, fontSize = 12.sp, fontFamily = outfit, maxLines = 1)
            // Scheduled takes precedence over playable for the status line. A row that is both
            // shows "Scheduled" here but still gets the Play button below.
            if (hero.isScheduled) {
                Text("→ Scheduled", color = q.ice, fontSize = 11.sp, fontFamily = outfit, modifier = Modifier.padding(top = 2.dp))
            } else if (hero.isPlayable) {
                Text("▶ Active now", color = q.success, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp))
            }
        }
        if (hero.isPlayable) {
            Spacer(Modifier.width(8.dp))
            // Play picks the hero (zone 0), which plays it.
            Button(onClick = { onPick(0, 0) }, colors = ButtonDefaults.colors(containerColor = q.onFocusBg, contentColor = q.blue)) {
                Text("Play", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), fontSize = 12.sp, fontFamily = outfit)
            }
        } else if (hero.reminderId != null) {
            Spacer(Modifier.width(8.dp))
            Text("OK cancels", color = q.muted, fontSize = 11.sp, fontFamily = outfit)
        }
    }
}

/** One row of the list that belongs to [listZone]. */
@Composable
private fun CinemaItem(
    listZone: Int,
    zone: Int,
    index: Int,
    onPick: (Int, Int) -> Unit,
    pos: Int,
    row: RecordingsRow,
) {
    // A row is focused only when the caller's zone equals this row's list zone and the index
    // equals its position, so at most one row across all lists is highlighted. selected is always
    // false here.
    val q = LocalQ.current
    NavHighlightBox(
        selected = false,
        focused = zone == listZone && index == pos,
        onClick = { onPick(listZone, pos) },
        modifier = Modifier.fillMaxWidth().height(58.dp),
        cornerRadius = 8.dp,
    ) {
        Row(Modifier.fillMaxSize().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail has a fixed 82 by 46dp size, so rows line up whatever their text
            // length.
            CinemaThumb(row, q, modifier = Modifier.height(46.dp).width(82.dp).clip(RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    row.title,
                    color = q.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle may wrap to two lines, while the title is held to one. Both end in
                // an ellipsis when cut.
                Text(
                    row.subtitle,
                    color = q.muted,
                    fontSize = 11.sp,
                    fontFamily = outfit,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Badge precedence here is playable first, then scheduled, which is the reverse of the
            // hero's status line. The 999dp corner radius makes the badge a pill at any size.
            if (row.isPlayable) {
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(q.success.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    Text("▶ Play", color = q.success, fontSize = 10.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold)
                }
            } else if (row.isScheduled) {
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(q.surface).padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    Text("Later", color = q.ice, fontSize = 10.sp, fontFamily = outfit)
                }
            }
        }
    }
}

/*
 * Renders the recordings screen's storage indicator and its clock. The free and total byte counts
 * go through StorageReport, which supplies the fill fraction, the ink colour shared by label and
 * bar, and the byte text; a fixed-width track then holds a fill sized to that fraction.
 */
// Free-space label above a bar filled to the free fraction of the storage.
@Composable
private fun RecordingSpaceBar(free: Long?, total: Long?) {
    val fraction = StorageReport.freeFraction(total, free)
    val color = Color(StorageReport.healthInk(fraction))
    // A missing free count swaps the label for a fixed message, but the bar is still drawn.
    val text = if (free == null) {
        "Storage space unavailable"
    } else {
        "${StorageReport.bytes(free)} free"
    }
    Column(Modifier.fillMaxWidth().padding(top = 2.dp)) {
        Text(
            text = text,
            color = color,
            fontSize = 12.sp,
            fontFamily = Outfit,
            maxLines = 1,
        )
        // The clip on this fixed 220dp track also rounds the child fill, because the fill is drawn
        // inside it.
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .width(220.dp)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0x33FFFFFF)),
        ) {
            // The fill takes the fraction of the track width, so 0.25 gives 55dp, and a null
            // fraction gives an empty track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = fraction ?: 0f)
                    .height(6.dp)
                    .background(color),
            )
        }
    }
}

@Composable
private fun RecordingsClock() {
    PageClock()
}

/** The green that marks a playable recording: the theme-independent live-on-air green. */
private val QTokens.success: Color get() = LiveOnAir.Green

/** The hero's Play button: the theme's light text colour as its fill. */
private val QTokens.onFocusBg: Color get() = text

/** The hero's Play label: the theme's ice accent, blue in the default palette. */
private val QTokens.blue: Color get() = ice

/**
 * A tile's thumbnail: a still taken from a saved recording's file (recordingPoster), else the Q
 * mark on the card colour.
 */
@Composable
private fun CinemaThumb(item: RecordingsRow, q: QTokens, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val still by produceState<String?>(null, item.id, item.path) {
        if (item.path.isNotBlank()) value = withContext(Dispatchers.IO) {
            recordingPoster(context, item.recordingId.ifBlank { item.id }, item.path)
        }
    }
    Box(modifier.background(q.card), contentAlignment = Alignment.Center) {
        if (still != null) {
            AsyncImage(still, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            QMark(Modifier.size(24.dp))
        }
    }
}

