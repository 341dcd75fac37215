/*
 * The full-screen player: the session's ExoPlayer drawn edge to edge, the HUD layers (timeline,
 * transport, channel rail, tools) and the overlays (side channel list, recordings, menus, seek and
 * playback notices, up next, VOD prompt, clock), with every remote key going through
 * PlayerKeyHandler. applyHud carries out the HUD acts; the other shared actions stand in
 * PlayerScreenActions.kt.
 */
package tv.q.player.ui.player

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import tv.q.player.MainActivity
import tv.q.player.account.PremiumAccess
import tv.q.player.account.PremiumFeatures
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingFile
import tv.q.player.player.RecordingManager
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.theme.localQ

/**
 * Every piece of screen state is created here and passed to PlayerKeyHandler and applyHud, which
 * write to it; the layout below only reads it, so a key press updates state and the next
 * composition draws it.
 */
@Composable
fun PlayerScreen(
    args: PlayArgs,
    onBack: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onGuideBack: () -> Unit,
    onVodSelect: (VodItem) -> Unit,
    onReminders: () -> Unit,
    vm: PlayerViewModel = koinViewModel(),
    session: PlaybackSession = koinInject(),
    recordings: RecordingManager = koinInject(),
    settings: SettingsStore = koinInject(),
) {
    val ctx = LocalContext.current
    // A host other than MainActivity gives null here, and then the key handler below is not built.
    val activity = ctx as? MainActivity
    val scope = rememberCoroutineScope()
    // The State object goes to the handler and to applyHud so that they read the latest value when
    // a key arrives; ui is this composition's snapshot for drawing.
    val uiState = vm.ui.collectAsState()
    val ui = uiState.value
    // The playback notice comes from the session's preview state and is merged with seek landings
    // further down.
    val notice = session.preview.collectAsState().value.notice
    val recFilesState = recordings.recordings.collectAsState()
    val recMessage by recordings.message.collectAsState()
    // The REC action follows the running recording: reading it recomposes the screen on a change.
    recordings.active.collectAsState().value
    // Recent zaps feed the channel rail as its "recent" entries.
    val recentZaps by vm.recentZaps.collectAsState()
    val multiOrderState = vm.multiOrder.collectAsState()
    val multiResizeState = vm.multiResize.collectAsState()
    val multiErrorsState = vm.multiErrors.collectAsState()
    val multiPanesAll = vm.multiPanes.collectAsState()
    // remember keeps one derived state bound to the collected list; derivedStateOf re-filters it
    // only when the list changes, dropping empty panes.
    val multiPanesState = remember { derivedPanes(multiPanesAll) }
    val multiChannelsAll = vm.multiChannels.collectAsState()
    val multiChannelsState = remember { derivedChannels(multiChannelsAll) }
    val lineCountState = vm.lineCount.collectAsState()
    val vodPromptEnabledState = vm.vodPromptEnabled.collectAsState()
    val vodSuggestion by vm.vodSuggestion.collectAsState()
    val clockMode by vm.playerClockMode.collectAsState()
    // The value is not read here; collecting it makes the screen recompose when the guide channels
    // change.
    vm.guideChannels.collectAsState()

    // The HUD starts hidden; setHud and the HUD acts move it between stages.
    val hudState = remember { mutableStateOf(PlayerHudStage.Hidden) }
    val overlayState = remember { mutableStateOf(false) }
    // Keys the auto-hide effect below, so any change of this counter restarts its quiet-period
    // timer.
    val overlayGenState = remember { mutableIntStateOf(0) }
    val railFocusedState = remember { mutableStateOf(false) }
    // When the transport row opens, the selection starts on the pause button.
    val transportIndexState = remember { mutableIntStateOf(PlayerHud.PAUSE_INDEX) }
    val railIndexState = remember { mutableIntStateOf(0) }
    val toolIndexState = remember { mutableIntStateOf(0) }
    val seekGestureState = remember { mutableStateOf<SeekGesture?>(null) }
    // Stays null unless set by the key handler, which owns its meaning during seeks.
    val cancelledSeekKeyState = remember { mutableStateOf<Int?>(null) }
    val seekLandingState = remember { mutableStateOf<SeekLanding?>(null) }
    val trackMenuKindState = remember { mutableStateOf<PlayerTrackMenuKind?>(null) }
    val trackMenuOwnerState = remember { mutableStateOf<PlayerTrackOwner?>(null) }
    val sideListState = remember { mutableStateOf(false) }
    val browseGuideState = remember { mutableStateOf(false) }
    // The side list and live navigation keep separate NavStates, both starting on the Channels
    // pane.
    val sideNavState = remember { mutableStateOf(NavState(NavPane.Channels)) }
    val liveNavState = remember { mutableStateOf(NavState(NavPane.Channels)) }
    val recordingIndexState = remember { mutableIntStateOf(0) }
    val recListState = remember { mutableStateOf(false) }
    val playerMenuTitleState = remember { mutableStateOf("") }
    val playerMenuIndexState = remember { mutableStateOf(0) }
    val playerMenuState = remember { mutableStateOf<List<TvMenuItem>?>(null) }
    val pendingLongMenuState = remember { mutableStateOf(false) }
    val multiPickerPaneState = remember { mutableStateOf<Int?>(null) }
    val multiPickerKindState = remember { mutableStateOf<MediaKind?>(null) }
    val searchOpenState = remember { mutableStateOf(false) }
    val multiState = remember { mutableStateOf(false) }
    val multiOkDownState = remember { mutableStateOf(false) }
    val multiOkLongState = remember { mutableStateOf(false) }
    val paneState = remember { mutableIntStateOf(0) }
    // One pane means single view; it is raised only when a multi-view start reports more than one
    // pane.
    val multiCountState = remember { mutableIntStateOf(1) }
    // Zero means no Back press has been recorded yet.
    val lastBackMsState = remember { mutableStateOf(0L) }
    val showVodPromptState = remember { mutableStateOf(false) }
    val audioOpenState = remember { mutableStateOf(false) }
    val subsOpenState = remember { mutableStateOf(false) }
    val tracksState = remember { mutableStateOf(false) }
    // A plain remembered set, not Compose state: adding a key does not recompose, and the VOD
    // prompt effect checks it when it restarts.
    val dismissedPrompts = remember { mutableSetOf<String>() }

    // A new route entry plays its item; the entry tool (multi2..5, audio, subs) runs once the
    // stream is ready.
    LaunchedEffect(args) {
        // The session is acquired for the player before the new item starts.
        session.acquire("player")
        vm.play(args)
        // awaitEntryTool suspends until the stream is ready, and command yields null when the
        // entry carries no tool.
        val tool = PlayerEntryTools.command(args.entryTool, consumed = false, prepared = vm.awaitEntryTool(args))
        when {
            tool == null -> Unit
            // "multi3" becomes 3; a suffix that is not a number, or a refusal by the Premium
            // check, leaves single view in place.
            tool.startsWith("multi") -> tool.removePrefix("multi").toIntOrNull()?.takeIf { multiViewAllowed(vm, ctx, it) }?.let { n ->
                val total = vm.startMulti(n, recordings.isRecording)
                if (total > 1) { multiState.value = true; multiCountState.intValue = total }
            }
            // The owner is captured now, so the menu lists the tracks of whichever player was
            // active when it opened.
            tool == "audio" -> { trackMenuKindState.value = PlayerTrackMenuKind.Audio; trackMenuOwnerState.value = vm.trackMenuOwner() }
            tool == "subs" -> { trackMenuKindState.value = PlayerTrackMenuKind.Subtitles; trackMenuOwnerState.value = vm.trackMenuOwner() }
        }
    }
    // The teardown work returned by PlayerScreenProgressDispose runs when vm leaves or changes.
    DisposableEffect(vm) { PlayerScreenProgressDispose(vm) }
    // Keyed on both vm and session, so a change of either tears the old pairing down before a new
    // one is set up.
    DisposableEffect(vm, session) { PlayerScreenSessionDispose(activity, vm, session) }
    // The overlay hides after a quiet period unless the rail holds focus or a menu is open.
    LaunchedEffect(overlayGenState.intValue, overlayState.value) {
        // A hidden overlay starts no timer.
        if (!overlayState.value) return@LaunchedEffect
        val shownAt = SystemClock.uptimeMillis()
        while (true) {
            // Polling every 500 ms means the overlay hides up to half a second after the quiet
            // period has passed.
            delay(500)
            // A menu counts as open when the player menu, the side channel list or the recordings
            // list is up.
            if (LiveOverlay.shouldHide(SystemClock.uptimeMillis(), shownAt, railFocusedState.value,
                    playerMenuState.value != null || sideListState.value || recListState.value)
            ) {
                // Hiding goes through setHud like any other stage change, and the return ends the
                // polling loop.
                setHud(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, PlayerHudStage.Hidden)
                return@LaunchedEffect
            }
        }
    }

    // remember is keyed on ui.live, so switching between live and VOD collects that mode's stored
    // resize; the default applies until the flow emits.
    val resize by remember(ui.live) { settings.videoResize(ui.live) }.collectAsState(PlayerAspect.defaultResize(ui.live))
    val recordAction = vm.liveRecordAction()
    // The channel id and the current programme start identify one programme, e.g. "abc:1000"; with
    // no channel or no programme the parts read "null".
    val programmeKey = "${ui.channel?.id}:${ui.nowNext.now?.startMs}"
    // A suggestion counts only while live and only for the channel on screen.
    val matchingVod = vodSuggestion?.takeIf { ui.live && it.channelId == ui.channel?.id }?.item
    // Restarts on each new programme or suggestion: the prompt is hidden first, then shown after
    // 10 s unless this programme's key was dismissed.
    LaunchedEffect(programmeKey, matchingVod) {
        showVodPromptState.value = false
        if (matchingVod == null || programmeKey in dismissedPrompts) return@LaunchedEffect
        delay(10_000)
        showVodPromptState.value = true
        LiveVodPrompt.autoDismiss { showVodPromptState.value = false }
    }
    // Recent zaps come first, tagged "recent", and the current channel comes last, tagged "guide";
    // two recents plus a current channel give three items, with index 2 as the current channel.
    val railItems = remember(recentZaps, ui.channel) {
        recentZaps.map { "recent" to it } + listOfNotNull(ui.channel?.let { "guide" to it })
    }
    // The key handler works for the app's activity; a screen hosted elsewhere only shows.
    val handler = if (activity == null) null else PlayerKeyHandler(
        seekBlocked = false, vm = vm, blocking = false, matchingVod = matchingVod,
        dismissedPrompts = dismissedPrompts, programmeKey = programmeKey,
        onOpenLibrary = onVodSelect, onPlay = onPlay, seekGestureState = seekGestureState,
        hudState = hudState, cancelledSeekKeyState = cancelledSeekKeyState, uiState = uiState,
        railItems = railItems, overlayState = overlayState, overlayGenState = overlayGenState,
        railFocusedState = railFocusedState, transportIndexState = transportIndexState,
        railIndexState = railIndexState, toolIndexState = toolIndexState, ctx = ctx,
        transportBlocked = false, onOpenGuide = onGuideBack, activity = activity,
        scope = scope, trackMenuKindState = trackMenuKindState, sideListState = sideListState,
        browseGuideState = browseGuideState, sideNavState = sideNavState, recordings = recordings,
        recordingIndexState = recordingIndexState, recListState = recListState,
        playerMenuTitleState = playerMenuTitleState, playerMenuIndexState = playerMenuIndexState,
        playerMenuState = playerMenuState, trackMenuOwnerState = trackMenuOwnerState,
        settings = settings, seekLandingState = seekLandingState,
        pendingLongMenuState = pendingLongMenuState, multiPickerPaneState = multiPickerPaneState,
        searchOpenState = searchOpenState, multiState = multiState, multiOkDownState = multiOkDownState,
        multiOkLongState = multiOkLongState, paneState = paneState, multiOrderState = multiOrderState,
        multiPanesState = multiPanesState, currentRecordAction = recordAction,
        lineCountState = lineCountState, multiChannelsState = multiChannelsState,
        multiPickerKindState = multiPickerKindState, lastBackMsState = lastBackMsState,
        vodPromptEnabledState = vodPromptEnabledState, showVodPromptState = showVodPromptState,
        audioOpenState = audioOpenState, subsOpenState = subsOpenState, tracksState = tracksState,
        multiCountState = multiCountState, session = session, onBack = onBack,
        liveNavState = liveNavState, recFilesState = recFilesState,
    )
    // The Box holds focus so that its preview key handler sees every remote key.
    val focus = remember { FocusRequester() }
    // Focus is requested once, on first composition; menus and pickers request it back when they
    // close.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val q = localQ.current
    // While the track menu is open, its own keys reach it.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus).onPreviewKeyEvent { trackMenuKindState.value == null && handler?.invoke(it) ?: false }.focusable(),
    ) {
        // In multi-view the panes share the screen in MultiView's rows, the selected one outlined;
        // otherwise pane 0, the session's player, fills it.
        val order = multiOrderState.value.takeIf { multiState.value && it.size > 1 } ?: listOf(0)
        // Rows are weighted by MultiView.rowWeights and filled with panes from displayRows; with a
        // single pane there is one row holding pane 0.
        Column(Modifier.fillMaxSize()) {
            val weights = MultiView.rowWeights(order.size)
            MultiView.displayRows(order).forEachIndexed { r, row ->
                Row(Modifier.fillMaxWidth().weight(weights[r])) {
                    row.forEach { pane ->
                        val outline = if (order.size > 1 && pane == paneState.intValue) q.ice else Color.Transparent
                        // Only the selected pane gets the ice outline, and only when more than one
                        // pane is showing.
                        Box(Modifier.weight(1f).fillMaxHeight().border(2.dp, outline)) {
                            // factory builds one PlayerView per slot; update runs on each
                            // recomposition and rebinds that slot's player and resize mode.
                            AndroidView(
                                factory = { c ->
                                    PlayerView(c).apply {
                                        // The built-in controls are turned off because the HUD is
                                        // drawn in Compose.
                                        useController = false
                                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                    }
                                },
                                update = {
                                    it.player = vm.multiPlayer(pane)
                                    it.resizeMode = if (order.size > 1) MultiView.resizeFor(multiResizeState.value, pane) else resize
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                            // A pane's error text is centred over its own video only.
                            multiErrorsState.value[pane]?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center)) }
                        }
                    }
                }
            }
        }
        // Channel info and the HUD rows.
        if (overlayState.value || ui.paused) {
            // The info panel shows while the overlay is up, and stays visible while playback is
            // paused.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color(0xCC0B0D10)).padding(24.dp),
            ) {
                // Channel number 7 named "News" reads "7  News"; number 0 shows the name only;
                // with no channel, the item title is shown.
                Text(ui.channel?.let { if (it.number > 0) "${it.number}  ${it.name}" else it.name } ?: ui.title,
                    color = Color.White, fontSize = 22.sp)
                ui.nowNext.now?.let { Text("Now: ${it.title}", color = q.ice, fontSize = 16.sp) }
                ui.nowNext.next?.let { Text("Next: ${it.title}", color = Color.LightGray, fontSize = 14.sp) }
                // Position and length appear only for VOD whose duration is known.
                if (!ui.live && ui.duration > 0) {
                    Text("${PlayerHud.clock(ui.position)} / ${PlayerHud.clock(ui.duration)}", color = Color.White, fontSize = 14.sp)
                }
                // Stages compare by their declared order, so each later stage keeps the rows of
                // the earlier ones.
                if (hudState.value >= PlayerHudStage.Transport) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A button is highlighted only when the stage is exactly Transport, not in
                        // the later stages.
                        transportGlyphs(ui.paused, ui.live).forEachIndexed { i, glyph ->
                            TransportButton(glyph, hudState.value == PlayerHudStage.Transport && i == transportIndexState.intValue,
                                q.ice, Color.White, 44.dp)
                        }
                        // recordIndex is null for VOD, so REC appears only on live, in the slot
                        // after the transport glyphs.
                        PlayerHud.recordIndex(ui.live)?.let { i ->
                            val sel = hudState.value == PlayerHudStage.Transport && i == transportIndexState.intValue
                            Text(if (recordAction == LiveRecordAction.Stop) "Stop REC" else "REC",
                                color = if (sel) q.ice else Color.White, fontSize = 16.sp)
                        }
                    }
                }
                if (hudState.value >= PlayerHudStage.Rail) {
                    // The tile renderer is rebuilt only when the rail items or the view model
                    // change.
                    val tile = remember(railItems, vm) { ChannelItemContent(railItems, vm, onGuideBack, uiState, railFocusedState, railIndexState, q) }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        itemsIndexed(railItems) { i, item -> tile(this, i, item) }
                    }
                }
                if (hudState.value == PlayerHudStage.Tools) {
                    // This is the same list call applyHud uses, so toolIndexState points at the
                    // same tool in both places.
                    val tools = PlayerHud.tools(ui.live, matchingVod != null)
                    val tile = ToolItemContent(tools, recordAction, q, toolIndexState, resize)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        itemsIndexed(tools) { i, tool -> tile(this, i, tool) }
                    }
                }
            }
        }
        // The neighbour at the side NavState's item index is marked with "> ".
        if (sideListState.value) {
            Column(Modifier.align(Alignment.CenterStart).width(320.dp).background(Color(0xE60B0D10)).padding(16.dp)) {
                ui.neighbors.forEachIndexed { i, ch ->
                    Text(if (i == sideNavState.value.itemIndex) "> ${ch.name}" else ch.name, color = Color.White)
                }
            }
        }
        if (recListState.value) {
            Column(Modifier.align(Alignment.CenterStart).width(420.dp).background(Color(0xE60B0D10)).padding(16.dp)) {
                Text("Recordings", color = Color.White, fontSize = 18.sp)
                val recFiles = recFilesState.value
                // The play callback looks up the chosen file's position with indexOf, which finds
                // the first equal entry.
                val row = RecordingListItem(recFiles, { rec ->
                    PlayerScreenPlayRecording(recFiles.indexOf(rec), onPlay, rec, recordingIndexState, recListState)()
                }, recordingIndexState, recFilesState)
                LazyColumn { items(recFiles.size) { i -> row(this, i) } }
            }
        }
        // With no kind set, the channel picker opens for the pane; with a kind, the VOD picker
        // opens; closing either clears the pane and gives focus back to the Box.
        multiPickerPaneState.value?.let { pane ->
            val close = { multiPickerPaneState.value = null; focus.requestFocus() }
            val kind = multiPickerKindState.value
            if (kind == null) MultiViewPicker(vm, pane, multiChannelsAll.value.getOrNull(pane), { vm.playMultiPane(pane, it) }, close)
            else MultiVodPicker(vm, pane, kind, multiPanesAll.value.getOrNull(pane), close)
        }
        val landing = seekLandingState.value
        val gesture = seekGestureState.value
        // The scanning card shows while a seek gesture is in progress, with the gesture's target
        // time.
        if (gesture != null) {
            SeekFeedbackCard(SeekFeedback.scanningTitle(gesture.baseDelta), gesture.targetMs, false,
                Modifier.align(Alignment.TopCenter).padding(top = 32.dp))
        }
        // The session notice is combined with the last seek landing, the current media id and the
        // current time to choose one notice to show.
        val shownNotice = SeekFeedback.notice(notice, landing, vm.player.currentMediaItem?.mediaId.orEmpty(), SystemClock.uptimeMillis())
        if (shownNotice != PlaybackNotice.None) {
            PlaybackNoticeCard(shownNotice, Modifier.align(Alignment.Center))
        }
        (ui.error ?: ui.message ?: recMessage)?.let {
            Text(it, color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(top = 96.dp)
                .background(Color(0xCC0B0D10)).padding(12.dp))
        }
        // Up next appears whenever the view model offers a next item.
        ui.nextUp?.let { next ->
            Text("Up next: ${next.title} \u2014 OK to play", color = Color.White,
                modifier = Modifier.align(Alignment.BottomEnd).padding(32.dp).background(Color(0xE60B0D10)).padding(16.dp))
        }
        // Shown only after the 10 s delay above and only while a matching VOD item still exists.
        if (showVodPromptState.value && matchingVod != null) {
            Text("Available on VOD: ${matchingVod.name} \u2014 OK to open", color = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(32.dp).background(Color(0xE60B0D10)).padding(16.dp))
        }
        ui.sleepEnd?.let { end ->
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            LaunchedEffect(end) { while (true) { now = System.currentTimeMillis(); delay(1_000) } }
            Text("Sleep in ${PlayerHud.clock((end - now).coerceAtLeast(0L))}", color = Color.White, modifier = Modifier.align(Alignment.TopStart).padding(24.dp))
        }
        // PlayerClock.visible gets whether the clock is switched on and whether the activity is in
        // picture-in-picture mode; a missing activity counts as not in picture-in-picture mode.
        if (PlayerClock.visible(clockMode != PlayerClockMode.OFF, activity?.isInPictureInPictureMode == true)) {
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // The first tick comes after one second, and the time is formatted as 24-hour HH:mm in
            // the default locale.
            LaunchedEffect(Unit) { while (true) { delay(1_000); now = System.currentTimeMillis() } }
            Text(java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(now)),
                color = Color.White, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp))
        }
        // When both menus are set, the track menu takes precedence over the player menu.
        val trackKind = trackMenuKindState.value
        val menu = playerMenuState.value
        // While the track menu is up, the Box's preview handler passes keys through so they reach
        // this overlay.
        if (trackKind != null) {
            TvMenuOverlay(
                title = if (trackKind == PlayerTrackMenuKind.Audio) "Audio" else "Subtitles",
                items = PlayerTrackMenuProjection().items(trackKind, trackMenuOwnerState.value, ui.tracksOwner, ui.tracksReady, ui.audio, ui.text),
                index = 0,
                onSelect = { item ->
                    trackMenuKindState.value = null
                    val parts = item.id.split(":")
                    when {
                        // The "off" item always selects the fixed TrackChoice(0, -1, "Off", false)
                        // on the text track type.
                        item.id == "off" -> vm.selectTrack(TrackChoice(0, -1, "Off", false), C.TRACK_TYPE_TEXT)
                        // Other ids must be "prefix:int:int", e.g. "aud:1:0" selects
                        // TrackChoice(1, 0, label) as audio; any prefix other than "aud" is
                        // treated as text, and a part that is not a number throws.
                        parts.size == 3 -> vm.selectTrack(
                            TrackChoice(parts[1].toInt(), parts[2].toInt(), item.label, false),
                            if (parts[0] == "aud") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT,
                        )
                    }
                    focus.requestFocus()
                },
                onClose = { trackMenuKindState.value = null; focus.requestFocus() },
            )
        } else if (menu != null) {
            // The player menu keeps its highlighted index in state through onIndex, so that index
            // survives recomposition.
            TvMenuOverlay(
                title = playerMenuTitleState.value,
                items = menu,
                index = playerMenuIndexState.value,
                onSelect = { item ->
                    playerMenuState.value = null
                    if (!item.id.startsWith("multi") || multiViewAllowed(vm, ctx, item.id.removePrefix("multi").toInt()))
                    runPlayerMenuItem(item, vm, ctx, scope, settings, uiState, multiState, paneState, multiCountState,
                        trackMenuKindState, trackMenuOwnerState, recordings, onReminders)
                    focus.requestFocus()
                },
                onClose = { playerMenuState.value = null; focus.requestFocus() },
                onIndex = { playerMenuIndexState.value = it },
            )
        }
    }
}

/** Multi-view beyond one screen is part of Premium ([PremiumFeatures.multiView]); a refusal says so. */
private fun multiViewAllowed(vm: PlayerViewModel, ctx: Context, screens: Int): Boolean =
    PremiumFeatures.multiView(screens, PremiumAccess.unlocked(ctx.filesDir)).also {
        // A refusal writes its message straight into the view model's UI state, which the message
        // line on screen shows.
        if (!it) vm._ui.value = vm._ui.value.copy(message = "Multi-view is part of Premium.")
    }

/**
 * Pane slots without media are dropped, so the derived list can be shorter than the list of slots.
 */
private fun derivedPanes(all: State<List<MultiPaneMedia?>>): State<List<MultiPaneMedia>> =
    androidx.compose.runtime.derivedStateOf { all.value.filterNotNull() }

/**
 * Same as derivedPanes, for the channels assigned to panes.
 */
private fun derivedChannels(all: State<List<Channel?>>): State<List<Channel>> =
    androidx.compose.runtime.derivedStateOf { all.value.filterNotNull() }

/** Carries out one HUD act; false when the act does nothing. */
internal fun applyHud(
    matchingVod: VodItem?,
    vm: PlayerViewModel,
    railItems: List<Pair<String, Channel>>,
    uiState: State<PlayerUi>,
    hudState: MutableState<PlayerHudStage>,
    overlayState: MutableState<Boolean>,
    overlayGenState: MutableIntState,
    railFocusedState: MutableState<Boolean>,
    transportIndexState: MutableIntState,
    railIndexState: MutableIntState,
    toolIndexState: MutableIntState,
    ctx: Context,
    transportBlocked: Boolean,
    onPlay: (PlayArgs) -> Unit,
    seekGestureState: MutableState<SeekGesture?>,
    onOpenGuide: () -> Unit,
    activity: MainActivity,
    scope: CoroutineScope,
    trackMenuKindState: MutableState<PlayerTrackMenuKind?>,
    onOpenLibrary: (VodItem) -> Unit,
    sideListState: MutableState<Boolean>,
    browseGuideState: MutableState<Boolean>,
    sideNavState: MutableState<NavState>,
    recordings: RecordingManager,
    recordingIndexState: MutableIntState,
    recListState: MutableState<Boolean>,
    playerMenuTitleState: MutableState<String>,
    playerMenuIndexState: MutableState<Int>,
    playerMenuState: MutableState<List<TvMenuItem>?>,
    trackMenuOwnerState: MutableState<PlayerTrackOwner?>,
    settings: SettingsStore,
    act: PlayerHudAct,
): Boolean {
    // The UI is read once, when the act arrives, and every branch below uses that snapshot.
    val ui = playerUi(uiState)
    // stage jumps to a HUD stage; poke refreshes the overlay in its current stage, as defined by
    // pokeOverlay.
    fun stage(s: PlayerHudStage) = setHud(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, s)
    fun poke() = pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState)
    when (act) {
        // Zapping moves one channel down or up through the view model.
        PlayerHudAct.ZapPrev -> vm.zap(-1)
        PlayerHudAct.ZapNext -> vm.zap(1)
        PlayerHudAct.ShowTransport -> stage(PlayerHudStage.Transport)
        PlayerHudAct.ShowRail -> stage(PlayerHudStage.Rail)
        // Each time the tools row opens, its selection is reset to the first tool.
        PlayerHudAct.ShowTools -> { toolIndexState.intValue = 0; stage(PlayerHudStage.Tools) }
        PlayerHudAct.Hide -> stage(PlayerHudStage.Hidden)
        PlayerHudAct.TransportLeft, PlayerHudAct.TransportRight -> {
            val step = if (act == PlayerHudAct.TransportLeft) -1 else 1
            // The index is clamped to the transport buttons for the current mode; with 5 buttons,
            // right from index 4 stays on 4.
            transportIndexState.intValue = (transportIndexState.intValue + step)
                .coerceIn(0, PlayerHud.transportCount(ui.live) - 1)
            poke()
        }
        PlayerHudAct.TransportOk -> {
            // While transport is blocked, OK does nothing and reports false.
            if (transportBlocked) return false
            val index = transportIndexState.intValue
            // The REC slot is checked first, because it lies outside the actions transportAction
            // maps.
            if (PlayerHud.isRecord(index, ui.live)) vm.recordCurrent(ctx)
            else when (vm.transportAction(index)) {
                // On VOD, previous and next go to episodes; a null episode means nothing plays.
                TransportAction.Previous -> if (ui.live) vm.zap(-1) else vm.transportEpisode(-1)?.let(onPlay)
                TransportAction.Next -> if (ui.live) vm.zap(1) else vm.transportEpisode(1)?.let(onPlay)
                // The seek size comes from the button's index and the live flag.
                TransportAction.SeekBack, TransportAction.SeekForward -> vm.seek(PlayerHud.transportDelta(index, ui.live))
                TransportAction.TogglePlay -> vm.togglePlay()
                TransportAction.None -> Unit
            }
            // Any transport OK, even None, refreshes the overlay timer.
            poke()
        }
        PlayerHudAct.RailLeft, PlayerHudAct.RailRight -> {
            val step = if (act == PlayerHudAct.RailLeft) -1 else 1
            // On an empty rail the range is 0..0, so the index stays 0, and RailOk then finds no
            // item.
            railIndexState.intValue = (railIndexState.intValue + step).coerceIn(0, (railItems.size - 1).coerceAtLeast(0))
            poke()
        }
        PlayerHudAct.RailOk -> {
            val item = railItems.getOrNull(railIndexState.intValue) ?: return false
            // The chosen rail item is handed to PlayerScreenGuideClick together with its channel.
            PlayerScreenGuideClick(item, item.second, vm, onOpenGuide)()
            stage(PlayerHudStage.Hidden)
        }
        PlayerHudAct.ToolsLeft, PlayerHudAct.ToolsRight -> {
            val step = if (act == PlayerHudAct.ToolsLeft) -1 else 1
            val count = PlayerHud.tools(ui.live, matchingVod != null).size
            // The tool count depends on live mode and on whether a VOD match exists, so the clamp
            // follows the row as it is drawn.
            toolIndexState.intValue = (toolIndexState.intValue + step).coerceIn(0, count - 1)
            poke()
        }
        PlayerHudAct.ToolsOk -> {
            val tool = PlayerHud.tools(ui.live, matchingVod != null).getOrNull(toolIndexState.intValue) ?: return false
            // The HUD hides before the tool runs, so any menu or list the tool opens appears over
            // bare video.
            stage(PlayerHudStage.Hidden)
            when (tool.id) {
                "channels" -> openSideList(ui, sideListState, sideNavState)
                "rec" -> vm.recordCurrent(ctx)
                "recordings" -> { recordings.requestScan(); setRecordingIndex(recordingIndexState, 0); setRecListOpen(recListState, true) }
                "multi" -> {
                    playerMenuTitleState.value = "Multi-view"
                    playerMenuIndexState.value = 0
                    // Offers 2, 3 and 4 screens as "multi2" to "multi4"; the Premium check happens
                    // when one of them is chosen.
                    playerMenuState.value = (2..4).map { TvMenuItem("multi$it", "$it screens") }
                }
                "audio" -> { trackMenuOwnerState.value = vm.trackMenuOwner(); trackMenuKindState.value = PlayerTrackMenuKind.Audio }
                "subs" -> { trackMenuOwnerState.value = vm.trackMenuOwner(); trackMenuKindState.value = PlayerTrackMenuKind.Subtitles }
                "fit" -> scope.launch { PlayerScreenCycleVideoResize(settings, uiState)(this) }
                "start" -> vm.seekToStart()
                "vod" -> matchingVod?.let { vm.rememberLibraryReturn(); onOpenLibrary(it) }
            }
        }
        // The side list can also be opened directly, without going through the tools row.
        PlayerHudAct.OpenSide -> openSideList(ui, sideListState, sideNavState)
        // A fixed skip of PlayerHud.SKIP_MS back or forward, with the overlay refreshed.
        PlayerHudAct.SeekBack -> { vm.seek(-PlayerHud.SKIP_MS); poke() }
        PlayerHudAct.SeekFwd -> { vm.seek(PlayerHud.SKIP_MS); poke() }
        // Ignore reports false, so the caller can treat the key as unhandled.
        PlayerHudAct.Ignore -> return false
    }
    // Every other act, including ones that change nothing, counts as handled.
    return true
}

