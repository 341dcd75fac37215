/*
 * The player screen's shared actions, called by the key handler, the tiles and the screen with the
 * screen's Compose states: HUD stages and the overlay timer, seek cancel, the side list, the player
 * menu and its items, the multi-view picker, and the layered Back.
 */
package tv.q.player.ui.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavState

/** Reads the screen's current PlayerUi from its state. */
internal fun playerUi(state: State<PlayerUi>): PlayerUi = state.value

/**
 * Stores the given index as is; no range check is made against any list here.
 */
internal fun setRecordingIndex(state: MutableIntState, index: Int) { state.intValue = index }

/**
 * Writes the flag as given, so calling it with the current value is harmless.
 */
internal fun setRecListOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/** Opens the full TV guide (the main or the personal one, as the route decides). */
internal fun openRealGuide(vm: PlayerViewModel, onOpenGuide: () -> Unit) {
    // The view model's rememberWatching runs before the navigation callback, so whatever it
    // records happens while the player is still the current screen.
    vm.rememberWatching()
    onOpenGuide()
}

/** Moves the HUD to [stage]: a shown stage shows the overlay and restarts its hide timer. */
internal fun setHud(
    hudState: MutableState<PlayerHudStage>,
    overlayState: MutableState<Boolean>,
    overlayGenState: MutableIntState,
    railFocusedState: MutableState<Boolean>,
    uiState: State<PlayerUi>,
    transportIndexState: MutableIntState,
    stage: PlayerHudStage,
) {
    // This compares by enum declaration order, so the transport index is reset only when the HUD
    // enters Transport from an earlier stage. Moving down from a later stage such as Rail keeps
    // the index, and the pause index depends on whether the current item is live.
    if (stage == PlayerHudStage.Transport && hudState.value < PlayerHudStage.Transport) {
        transportIndexState.intValue = PlayerHud.pauseIndex(playerUi(uiState).live)
    }
    // The stage is written first, and the overlay and rail flags are then derived from it, so the
    // three states always agree after a call.
    hudState.value = stage
    overlayState.value = stage != PlayerHudStage.Hidden
    railFocusedState.value = stage == PlayerHudStage.Rail
    // Bumping the generation counter, even to the same stage, gives the hide timer a new value.
    // Any wait started for an older generation can tell it is stale.
    overlayGenState.intValue++
}

/** Shows the overlay (channel info) and restarts its hide timer; the HUD keeps its stage. */
internal fun pokeOverlay(
    hudState: MutableState<PlayerHudStage>,
    overlayState: MutableState<Boolean>,
    overlayGenState: MutableIntState,
    railFocusedState: MutableState<Boolean>,
    uiState: State<PlayerUi>,
    transportIndexState: MutableIntState,
) {
    // Unlike setHud, this leaves the stage untouched. It only raises the overlay, realigns the
    // rail-focus flag with the current stage and bumps the generation.
    overlayState.value = true
    railFocusedState.value = hudState.value == PlayerHudStage.Rail
    overlayGenState.intValue++
}

/** Drops a running seek gesture; its key's repeats and release are then swallowed. */
internal fun cancelSeek(
    seekGestureState: MutableState<SeekGesture?>,
    cancelledSeekKeyState: MutableState<Int?>,
    seekLandingState: MutableState<SeekLanding?>,
) {
    // When no gesture is running, the cancelled key becomes null, so no later key event is
    // swallowed.
    cancelledSeekKeyState.value = seekGestureState.value?.keyCode
    seekGestureState.value = null
    seekLandingState.value = null
}

internal fun openSideList(ui: PlayerUi, sideListState: MutableState<Boolean>, sideNavState: MutableState<NavState>) {
    // indexOfFirst gives -1 when no neighbour matches or when the channel is null. The coercion
    // turns that into 0, so the list opens on its first row. For example, with neighbors A, B, C
    // and channel B, the index is 1.
    val at = ui.neighbors.indexOfFirst { it.id == ui.channel?.id }.coerceAtLeast(0)
    // Only itemIndex is replaced; the rest of the side list's NavState, whatever it holds, carries
    // over between openings.
    sideNavState.value = sideNavState.value.copy(itemIndex = at)
    sideListState.value = true
}

/** Opens the player menu: the tools of the current item, or the selected pane's in multi-view. */
internal fun openPlayerMenu(
    scope: CoroutineScope,
    trackMenuKindState: MutableState<PlayerTrackMenuKind?>,
    multiState: MutableState<Boolean>,
    paneState: MutableIntState,
    playerMenuTitleState: MutableState<String>,
    playerMenuIndexState: MutableState<Int>,
    vm: PlayerViewModel,
    multiOrderState: State<List<Int>>,
    multiPanesState: State<List<MultiPaneMedia>>,
    playerMenuState: MutableState<List<TvMenuItem>?>,
    uiState: State<PlayerUi>,
    currentRecordAction: LiveRecordAction,
    lineCountState: State<Int>,
    hudState: MutableState<PlayerHudStage>,
    overlayState: MutableState<Boolean>,
    overlayGenState: MutableIntState,
    railFocusedState: MutableState<Boolean>,
    transportIndexState: MutableIntState,
) {
    // A track submenu left open from an earlier visit is cleared, so the new menu starts at its
    // top level.
    trackMenuKindState.value = null
    val ui = playerUi(uiState)
    // In multi-view the menu always holds the same five pane tools. Which pane they act on is read
    // from paneState when an item is run, not here.
    val items = if (multiState.value) listOf(
        TvMenuItem("expand", "Full screen"),
        TvMenuItem("large", "Move to large"),
        TvMenuItem("aspect", "Change aspect"),
        TvMenuItem("restart", "Restart"),
        TvMenuItem("single", "Leave multi-view"),
    ) else buildList {
        add(TvMenuItem("audio", "Audio"))
        add(TvMenuItem("subs", "Subtitles"))
        add(TvMenuItem("fit", "Fit / Fill"))
        // With any record action other than Start or Stop, the menu has no record entry at all.
        when (currentRecordAction) {
            LiveRecordAction.Start -> add(TvMenuItem("rec", "Record"))
            LiveRecordAction.Stop -> add(TvMenuItem("rec", "Stop recording"))
            else -> Unit
        }
        // This entry is shown for live items only. The candidate counts 2, 3 and 4 are capped by
        // the line count: with 3 lines only multi2 and multi3 appear, and with fewer than 2 none
        // do.
        if (ui.live) (2..4).filter { it <= lineCountState.value }.forEach { add(TvMenuItem("multi$it", "Multi-view: $it screens")) }
        if (!ui.live) add(TvMenuItem("start", "From start"))
        // Each sleep id carries its minutes as a suffix, such as sleep30. runPlayerMenuItem parses
        // that suffix back out.
        listOf(15, 30, 60).forEach { add(TvMenuItem("sleep$it", "Sleep in $it min")) }
        add(TvMenuItem("reminders", "Reminders"))
    }
    // The pane index is zero-based, so pane 0 is titled "Screen 1".
    playerMenuTitleState.value = if (multiState.value) "Screen ${paneState.intValue + 1}" else ui.title
    playerMenuIndexState.value = 0
    playerMenuState.value = items
    // The HUD goes to Hidden while the menu is up, which also bumps the overlay generation.
    setHud(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, PlayerHudStage.Hidden)
}

internal fun runPlayerMenuItem(
    item: TvMenuItem,
    vm: PlayerViewModel,
    ctx: Context,
    scope: CoroutineScope,
    settings: SettingsStore,
    uiState: State<PlayerUi>,
    multiState: MutableState<Boolean>,
    paneState: MutableIntState,
    multiCountState: MutableIntState,
    trackMenuKindState: MutableState<PlayerTrackMenuKind?>,
    trackMenuOwnerState: MutableState<PlayerTrackOwner?>,
    recordings: RecordingManager,
    onReminders: () -> Unit,
) {
    val pane = paneState.intValue
    // Exact ids are tested before the sleep and multi prefixes. An id that matches none of the
    // cases does nothing.
    when {
        item.id == "audio" -> { trackMenuOwnerState.value = vm.trackMenuOwner(); trackMenuKindState.value = PlayerTrackMenuKind.Audio }
        item.id == "subs" -> { trackMenuOwnerState.value = vm.trackMenuOwner(); trackMenuKindState.value = PlayerTrackMenuKind.Subtitles }
        // Changing the resize mode runs as a coroutine in the given scope, so it may finish after
        // this call has returned.
        item.id == "fit" -> scope.launch { PlayerScreenCycleVideoResize(settings, uiState)(this) }
        item.id == "rec" -> vm.recordCurrent(ctx)
        item.id == "start" -> vm.seekToStart()
        item.id == "reminders" -> onReminders()
        item.id.startsWith("sleep") -> vm.startSleep(item.id.removePrefix("sleep").toInt())
        item.id.startsWith("multi") -> {
            // The count after the prefix, such as 3 from multi3, is passed to startMulti along
            // with whether a recording is running. The total it returns decides the screen state:
            // 3 turns multi-view on with three panes, while 1 or 0 leaves it off with the count
            // held at 1.
            val total = vm.startMulti(item.id.removePrefix("multi").toInt(), recordings.isRecording)
            multiState.value = total > 1
            multiCountState.intValue = total.coerceAtLeast(1)
            // Selection goes back to the first pane whenever a multi item runs, even when
            // multi-view did not start.
            paneState.intValue = 0
        }
        // The screen leaves multi-view only when expandMultiPane reports success; otherwise the
        // multi-view state is left unchanged.
        item.id == "expand" -> if (vm.expandMultiPane(pane)) { multiState.value = false; multiCountState.intValue = 1 }
        item.id == "large" -> vm.moveMultiToLarge(pane)
        item.id == "aspect" -> vm.cycleMultiAspect(pane)
        item.id == "restart" -> vm.restartMultiPane(pane)
        // This resets the same three states as Back does when leaving multi-view, and also moves
        // the selection back to pane 0.
        item.id == "single" -> { vm.releaseAux(true); multiState.value = false; multiCountState.intValue = 1; paneState.intValue = 0 }
    }
}

/** Opens the channel picker for the selected pane (OK tapped in multi-view). */
internal fun openMultiPicker(
    vm: PlayerViewModel,
    multiPanesState: State<List<MultiPaneMedia>>,
    paneState: MutableIntState,
    multiState: MutableState<Boolean>,
    multiChannelsState: State<List<Channel>>,
    multiPickerPaneState: MutableState<Int?>,
    multiPickerKindState: MutableState<MediaKind?>,
    hudState: MutableState<PlayerHudStage>,
    overlayState: MutableState<Boolean>,
    overlayGenState: MutableIntState,
    railFocusedState: MutableState<Boolean>,
    uiState: State<PlayerUi>,
    transportIndexState: MutableIntState,
    playerMenuState: MutableState<List<TvMenuItem>?>,
) {
    // Outside multi-view there is no pane to pick for, so nothing changes.
    if (!multiState.value) return
    // The menu is closed and the picker kind is cleared before the picker pane is set, so the
    // picker opens with no kind chosen.
    playerMenuState.value = null
    multiPickerKindState.value = null
    multiPickerPaneState.value = paneState.intValue
    setHud(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, PlayerHudStage.Hidden)
}

/** Back closes the innermost open layer; with none open it leaves the player. */
internal fun handleBack(
    blocking: Boolean,
    dismissedPrompts: MutableSet<String>,
    programmeKey: String,
    vm: PlayerViewModel,
    seekGestureState: MutableState<SeekGesture?>,
    cancelledSeekKeyState: MutableState<Int?>,
    seekLandingState: MutableState<SeekLanding?>,
    lastBackMsState: MutableState<Long>,
    multiPickerPaneState: MutableState<Int?>,
    playerMenuState: MutableState<List<TvMenuItem>?>,
    vodPromptEnabledState: State<Boolean>,
    showVodPromptState: MutableState<Boolean>,
    overlayState: MutableState<Boolean>,
    uiState: State<PlayerUi>,
    searchOpenState: MutableState<Boolean>,
    recListState: MutableState<Boolean>,
    audioOpenState: MutableState<Boolean>,
    subsOpenState: MutableState<Boolean>,
    tracksState: MutableState<Boolean>,
    railFocusedState: MutableState<Boolean>,
    hudState: MutableState<PlayerHudStage>,
    overlayGenState: MutableIntState,
    transportIndexState: MutableIntState,
    sideListState: MutableState<Boolean>,
    browseGuideState: MutableState<Boolean>,
    multiState: MutableState<Boolean>,
    multiCountState: MutableIntState,
    session: PlaybackSession?,
    onBack: () -> Unit,
): Boolean {
    // The press time is recorded before the blocking check, so even a Back that does nothing
    // updates it.
    lastBackMsState.value = SystemClock.uptimeMillis()
    // While blocking is set, Back is consumed without closing anything.
    if (blocking) return true
    // Only the first true branch runs, so each press closes a single layer, checked from the
    // innermost outwards. A running seek goes first, then the multi-view picker, then the menu,
    // and so on.
    when {
        seekGestureState.value != null -> cancelSeek(seekGestureState, cancelledSeekKeyState, seekLandingState)
        multiPickerPaneState.value != null -> multiPickerPaneState.value = null
        playerMenuState.value != null -> playerMenuState.value = null
        // Dismissing the prompt also records the programme key in the caller's set. It only counts
        // when the prompt is enabled, so a stale show flag with the prompt disabled falls through
        // to the next layer.
        vodPromptEnabledState.value && showVodPromptState.value -> { dismissedPrompts += programmeKey; showVodPromptState.value = false }
        searchOpenState.value -> searchOpenState.value = false
        recListState.value -> recListState.value = false
        // The audio, subtitle and track panels are closed together on a single press.
        audioOpenState.value || subsOpenState.value || tracksState.value -> {
            audioOpenState.value = false; subsOpenState.value = false; tracksState.value = false
        }
        // The side list and the guide browser are closed together.
        sideListState.value || browseGuideState.value -> { sideListState.value = false; browseGuideState.value = false }
        // An upcoming next item is dismissed before the HUD itself is hidden.
        playerUi(uiState).nextUp != null -> vm.dismissNext()
        overlayState.value || hudState.value != PlayerHudStage.Hidden ->
            setHud(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, PlayerHudStage.Hidden)
        // Leaving multi-view here leaves the selected pane index unchanged.
        multiState.value -> { vm.releaseAux(true); multiState.value = false; multiCountState.intValue = 1 }
        else -> {
            // Progress is persisted before the session leaves watching and the screen is left.
            vm.persistProgress()
            session?.leaveWatching()
            onBack()
        }
    }
    // The function always returns true, so the caller treats every Back as consumed.
    return true
}
