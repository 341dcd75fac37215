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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
import tv.q.player.player.ReminderChanges
import tv.q.player.player.ReminderStore
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

/**
 * Recordings library: storage read-outs, the cinema desk and the row menu inside one D-pad frame. */
@Composable
fun RecordingsScreen(
    onHub: (Hub) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onBack: () -> Unit = { onHub(Hub.Home) },
    recordings: RecordingManager = koinInject(),
    reminders: ReminderStore = koinInject(),
    session: PlaybackSession = koinInject(),
    /** Reminders-only mode: the screen becomes the "All reminders" page, without recordings and space read-outs. */
    remindersOnly: Boolean = false,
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
    val recordDir by settings.recordDirPath.collectAsStateWithLifecycle("")
    var spaceFree by remember { mutableStateOf<Long?>(null) }
    var spaceTotal by remember { mutableStateOf<Long?>(null) }
    // The effect is keyed on the folder and the mode, so picking another folder restarts the loop
    // and measures at once. Leaving the screen cancels the loop at its delay.
    LaunchedEffect(recordDir, remindersOnly) {
        if (remindersOnly) return@LaunchedEffect  // "All reminders" doesn't show the recordings-space chips.
        while (true) {
            // Filesystem measurement runs on the IO dispatcher, keeping it off the main thread.
            // The first value of the pair feeds the free chip and the second the total.
            val measured = withContext(Dispatchers.IO) { measureSpace(ctx, recordDir) }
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
        onDispose { session.release("recordings") }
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
    var nav by remember { mutableStateOf(NavState(NavPane.Content, Hub.bar.indexOf(Hub.Recordings))) }
    var menu by remember { mutableStateOf<List<TvMenuItem>?>(null) }
    var menuIndex by remember { mutableStateOf(0) }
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
            wrapAround = false,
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

    // Plays whichever channel the mini preview shows, passing the channel itself along with its
    // stream URL and name.
    fun openLive() {
        val channel = watching ?: return
        onPlay(PlayArgs(streamUrl = channel.streamUrl, title = channel.name, channel = channel))
    }

    // Rows without a uri are ignored, and a null title is passed as an empty string.
    fun playRow(row: RecordingsRow) {
        val uri = row.uri ?: return
        onPlay(PlayArgs(streamUrl = uri, title = row.title.orEmpty()))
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
            "delete" -> indexWork.launch { recordings.delete(ctx, row.id) }
            "cancel" -> row.reminderId?.let { reminders.cancel(it) }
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
                    val row = if (remindersOnly) rows.getOrNull(nav.itemIndex) else rowAt(page, nav.rowIndex, nav.itemIndex)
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
                val row = if (remindersOnly) rows.getOrNull(nav.itemIndex) else rowAt(page, nav.rowIndex, nav.itemIndex)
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
                // With no menu open, reports the key as unhandled.
                false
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
                        focused = nav.pane == NavPane.Mini,
                        compact = true,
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
                        rowAt(page, nav.rowIndex, nav.itemIndex)?.title ?: page.heroWhen.ifBlank { "Recordings" }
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
                        val row = rowAt(page, rowIndex, itemIndex)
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
                                    56.dp,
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
