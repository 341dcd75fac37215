/*
 * Handles remote-control keys on the player screen. Each key passes through a fixed chain of
 * owners: leftovers of a cancelled seek, an active seek gesture, the start of a new seek, the
 * modal picker, the menu and search, multiview OK, and finally a per-key dispatch. The handler
 * keeps no state of its own. It reads and writes the Compose state objects it is given, and passes
 * most actions to shared helpers such as applyHud, setHud, pokeOverlay, openPlayerMenu and
 * handleBack, which take the same states. Returning true consumes the event; false leaves it
 * unhandled.
 */
package tv.q.player.ui.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingFile
import tv.q.player.player.RecordingManager
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.nav.reduce

/**
 * The class implements (KeyEvent) -> Boolean, so an instance can be passed directly wherever a key
 * callback is expected. seekBlocked, blocking, transportBlocked and matchingVod are plain values
 * fixed at construction, while everything else is read through state holders at the time of each
 * event. A handler built with stale values keeps using them until it is rebuilt.
 */
internal class PlayerKeyHandler(
    private val seekBlocked: Boolean,
    private val vm: PlayerViewModel,
    private val blocking: Boolean,
    private val matchingVod: VodItem?,
    private val dismissedPrompts: MutableSet<String>,
    private val programmeKey: String,
    private val onOpenLibrary: (VodItem) -> Unit,
    private val onPlay: (PlayArgs) -> Unit,
    private val seekGestureState: MutableState<SeekGesture?>,
    private val hudState: MutableState<PlayerHudStage>,
    private val cancelledSeekKeyState: MutableState<Int?>,
    private val uiState: State<PlayerUi>,
    private val railItems: List<Pair<String, Channel>>,
    private val overlayState: MutableState<Boolean>,
    private val overlayGenState: MutableIntState,
    private val railFocusedState: MutableState<Boolean>,
    private val transportIndexState: MutableIntState,
    private val railIndexState: MutableIntState,
    private val toolIndexState: MutableIntState,
    private val ctx: Context,
    private val transportBlocked: Boolean,
    private val onOpenGuide: () -> Unit,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val trackMenuKindState: MutableState<PlayerTrackMenuKind?>,
    private val sideListState: MutableState<Boolean>,
    private val browseGuideState: MutableState<Boolean>,
    private val sideNavState: MutableState<NavState>,
    private val recordings: RecordingManager,
    private val recordingIndexState: MutableIntState,
    private val recListState: MutableState<Boolean>,
    private val playerMenuTitleState: MutableState<String>,
    private val playerMenuIndexState: MutableState<Int>,
    private val playerMenuState: MutableState<List<TvMenuItem>?>,
    private val trackMenuOwnerState: MutableState<PlayerTrackOwner?>,
    private val settings: SettingsStore,
    private val seekLandingState: MutableState<SeekLanding?>,
    private val pendingLongMenuState: MutableState<Boolean>,
    private val multiPickerPaneState: MutableState<Int?>,
    private val searchOpenState: MutableState<Boolean>,
    private val multiState: MutableState<Boolean>,
    private val multiOkDownState: MutableState<Boolean>,
    private val multiOkLongState: MutableState<Boolean>,
    private val paneState: MutableIntState,
    private val multiOrderState: State<List<Int>>,
    private val multiPanesState: State<List<MultiPaneMedia>>,
    private val currentRecordAction: LiveRecordAction,
    private val lineCountState: State<Int>,
    private val multiChannelsState: State<List<Channel>>,
    private val multiPickerKindState: MutableState<MediaKind?>,
    private val lastBackMsState: MutableState<Long>,
    private val vodPromptEnabledState: State<Boolean>,
    private val showVodPromptState: MutableState<Boolean>,
    private val audioOpenState: MutableState<Boolean>,
    private val subsOpenState: MutableState<Boolean>,
    private val tracksState: MutableState<Boolean>,
    private val multiCountState: MutableIntState,
    private val session: PlaybackSession?,
    private val onBack: () -> Unit,
    private val liveNavState: MutableState<NavState>,
    private val recFilesState: State<List<RecordingFile>>,
) : (KeyEvent) -> Boolean {
    // Stages run top to bottom and each can return early, so moving a block changes which part of
    // the screen gets a key first. The seek stages deliberately come before the menu, search and
    // multiview checks.
    override fun invoke(event: KeyEvent): Boolean {
    val e = event.nativeKeyEvent
    val keyCode = e.keyCode
    // This is null for keys that are not d-pad keys. Later checks rely on that: the d-pad release
    // rule and the multiview OK test only fire for mapped keys.
    val dpad = keyToDpad(keyCode)
    // A cancelled seek leaves its key's repeats and release behind: swallow them
    // until the key is pressed afresh.
    if (cancelledSeekKeyState.value == keyCode) {
        // Only a fresh press of the same key (repeatCount 0) ends the suppression. It clears the
        // marker and falls through, so that press is handled normally below.
        if (event.type == KeyEventType.KeyDown && e.repeatCount == 0) {
            cancelledSeekKeyState.value = null
        } else {
            // Repeats stay swallowed and keep the marker set. The release is swallowed too but
            // clears the marker, so an event of a different type also ends the suppression.
            if (event.type == KeyEventType.KeyUp) cancelledSeekKeyState.value = null
            return true
        }
    }

    // While a seek gesture holds this key, its repeats advance the seek and
    // its release either lands it or hands it to the transport.
    run seek@{
        // This return leaves only the run block, not invoke. With no gesture, processing continues
        // at the cancel check below.
        val g = seekGestureState.value ?: return@seek
        // A gesture started by another key does not own this event. The event drops to the cancel
        // check, where a press of this key ends the gesture.
        if (g.keyCode != keyCode) return@seek
        return when (event.type) {
            KeyEventType.KeyUp -> {
                // The gesture is cleared before anything else, so the helpers called below, and
                // any later key, see no active seek.
                seekGestureState.value = null
                val live = seekBlocked || uiState.value.live
                // The current media id is passed alongside the gesture, which recorded its own
                // sourceId when it started. A null target means the release should not seek.
                val target = PlayerSeek.releaseTarget(g, keyCode, e.isCanceled, live, vm.player.currentMediaItem?.mediaId.orEmpty())
                // The sign of navActVal picks the result: negative moves the transport focus left,
                // positive moves it right, and zero means no navigation. Navigation wins over a
                // seek target, so a tap turned into navigation never also seeks.
                val navActVal = PlayerSeek.releaseNavigation(g, e.isCanceled, seekBlocked || uiState.value.live, vm.player.currentMediaItem?.mediaId.orEmpty())
                if (navActVal != 0) {
                    applyHud(matchingVod, vm, railItems, uiState, hudState, overlayState, overlayGenState, railFocusedState,
                        transportIndexState, railIndexState, toolIndexState, ctx, transportBlocked, onPlay, seekGestureState,
                        onOpenGuide, activity, scope, trackMenuKindState, onOpenLibrary, sideListState, browseGuideState,
                        sideNavState, recordings, recordingIndexState, recListState, playerMenuTitleState,
                        playerMenuIndexState, playerMenuState, trackMenuOwnerState, settings,
                        if (navActVal < 0) PlayerHudAct.TransportLeft else PlayerHudAct.TransportRight)
                } else if (target != null) {
                    // The landing is recorded with the target, the gesture's source id and the
                    // current uptime before the seek is issued.
                    seekLandingState.value = SeekLanding(target, g.sourceId, SystemClock.uptimeMillis())
                    vm.seekToPosition(target)
                    // After the seek the overlay is refreshed rather than given a new stage, so
                    // the HUD keeps whatever stage it was in.
                    pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState)
                }
                // Every release of the gesture key is consumed, even when it neither navigates nor
                // seeks.
                true
            }
            KeyEventType.KeyDown -> {
                // The first press was already handled when the gesture started, so here only
                // repeats or a long-press advance the seek.
                if (e.repeatCount > 0 || e.isLongPress) {
                    // A held navigation tap turns into a seek: show the timeline.
                    if (g.navigationTap) {
                        // navigationTap was set at start only for Left/Right on the Transport
                        // stage. Holding such a tap switches the HUD to the Timeline before
                        // seeking continues.
                        setHud(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, PlayerHudStage.Timeline)
                    }
                    // advance returns a new gesture built from the old one and the current uptime,
                    // and it replaces the stored value on every repeat.
                    seekGestureState.value = PlayerSeek.advance(g, SystemClock.uptimeMillis())
                }
                // Plain first-press events for the gesture key are consumed without further work.
                true
            }
            else -> true
        }
    }
    // Another key pressed during a seek gesture cancels it; Back/Escape are
    // spent on the cancel.
    if (seekGestureState.value?.let { event.type == KeyEventType.KeyDown } == true) {
        // After the cancel, keys other than Back/Escape carry on through the normal handling
        // below.
        cancelSeek(seekGestureState, cancelledSeekKeyState, seekLandingState)
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK ||
            keyCode == android.view.KeyEvent.KEYCODE_ESCAPE
        ) {
            return true
        }
    }

    // Keys with a seek meaning are mapped to a SeekKey. Everything else becomes Other, which
    // PlayerSeek.delta is given along with the current context.
    val seekKey = when (keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> SeekKey.Left
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> SeekKey.Right
        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> SeekKey.Forward
        android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> SeekKey.Rewind
        android.view.KeyEvent.KEYCODE_DPAD_CENTER -> SeekKey.Select
        android.view.KeyEvent.KEYCODE_ENTER -> SeekKey.Select
        else -> SeekKey.Other
    }
    // A null delta means this key does not start a seek in the current state. The state includes
    // live or blocked playback, the HUD stage and the focused transport index, so the same key can
    // seek in one stage and navigate in another.
    val delta = PlayerSeek.delta(seekKey, uiState.value.live, seekBlocked, hudState.value, transportIndexState.intValue)
    // Only the initial press starts a gesture. Its repeats and release are then taken by the seek
    // block above on later events.
    if (delta != null && event.type == KeyEventType.KeyDown && e.repeatCount == 0) {
        // A new seek gesture supersedes a pending long-press menu.
        pendingLongMenuState.value = false
        // The last argument marks a navigation tap: Left/Right while the Transport stage is
        // showing. On release it can become transport navigation instead of a seek, and if held it
        // turns into a seek with the Timeline shown.
        seekGestureState.value = PlayerSeek.start(
            keyCode, delta, vm.player.currentPosition, vm.player.duration,
            SystemClock.uptimeMillis(),
            vm.player.currentMediaItem?.mediaId.orEmpty(),
            hudState.value == PlayerHudStage.Transport && (seekKey == SeekKey.Left || seekKey == SeekKey.Right),
        )
        // From a hidden HUD, Left/Right brings up the Timeline. Other seek keys, or a HUD that is
        // already showing, only refresh the overlay.
        if (hudState.value == PlayerHudStage.Hidden && (seekKey == SeekKey.Left || seekKey == SeekKey.Right)) {
            setHud(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, PlayerHudStage.Timeline)
        } else {
            pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState)
        }
        return true
    }
    // Multi-picker is modal
    if (multiPickerPaneState.value != null) return false
    // The player menu handles its own keys.
    if (PlayerMenuInput.overlayOwnsKeys(playerMenuState.value != null)) {
        pendingLongMenuState.value = false
        return false
    }

    // Inline search captures keys; Back/Escape close it.
    if (PlayerMenuInput.searchOwnsKeys(searchOpenState.value)) {
        // Search lets every key through as unhandled except a Back/Escape press, which only closes
        // search and is consumed.
        if (event.type == KeyEventType.KeyDown && (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE)) {
            searchOpenState.value = false; return true
        }
        return false
    }

    // Multiview: OK held opens the player menu, OK tapped opens the picker.
    if (multiState.value && (dpad == Dpad.Ok)) {
        when (event.type) {
            // A fresh press arms the down flag and clears the long flag. Any repeat or long-press
            // event while the flag is armed marks the press as long.
            KeyEventType.KeyDown -> { if (e.repeatCount == 0) { multiOkDownState.value = true; multiOkLongState.value = false } else if (multiOkDownState.value) multiOkLongState.value = true; if (e.isLongPress && multiOkDownState.value) multiOkLongState.value = true }
            // A release only acts if this handler saw the press. That stops a release left over
            // from another screen from opening the picker or the menu.
            KeyEventType.KeyUp -> if (multiOkDownState.value) { multiOkDownState.value = false; if (multiOkLongState.value) openPlayerMenu(
                scope, trackMenuKindState, multiState, paneState, playerMenuTitleState, playerMenuIndexState, vm, multiOrderState, multiPanesState, playerMenuState, uiState, currentRecordAction, lineCountState, hudState, overlayState, overlayGenState, railFocusedState, transportIndexState,
            ) else openMultiPicker(vm, multiPanesState, paneState, multiState, multiChannelsState, multiPickerPaneState, multiPickerKindState, hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState, playerMenuState) }
        }
        // Every OK event in multiview is consumed, including unarmed releases and other event
        // types.
        return true
    }
    // D-pad releases are consumed; the presses were handled on the way down.
    if (event.type == KeyEventType.KeyUp && dpad != null) return true
    // Non-d-pad releases and any other event types are reported as unhandled.
    if (event.type != KeyEventType.KeyDown) return false
    return when (keyCode) {
        android.view.KeyEvent.KEYCODE_BACK,
        android.view.KeyEvent.KEYCODE_ESCAPE -> {
            // All of Back's layered closing is left to handleBack, and its result is returned as
            // is.
            handleBack(blocking, dismissedPrompts, programmeKey, vm, seekGestureState, cancelledSeekKeyState, seekLandingState,
                lastBackMsState, multiPickerPaneState, playerMenuState, vodPromptEnabledState, showVodPromptState, overlayState,
                uiState, searchOpenState, recListState, audioOpenState, subsOpenState, tracksState, railFocusedState, hudState,
                overlayGenState, transportIndexState, sideListState, browseGuideState, multiState, multiCountState, session, onBack)
        }
        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER -> {
            // A first press of OK tries its targets in this order: the watch-VOD prompt, the
            // next-up item, the recordings list, the HUD, and then the side list or guide. Any
            // repeat or long-press event goes to the menu branch instead. The prompt path calls
            // rememberLibraryReturn before opening the library. The recordings path plays the file
            // at the current index, when the index is in range, and closes the list either way.
            if (!e.isLongPress && e.repeatCount < 1) {
                // The watch-VOD prompt is a focused modal: OK accepts it.
                if (vodPromptEnabledState.value && showVodPromptState.value && !overlayState.value && !blocking && matchingVod != null) { dismissedPrompts += programmeKey; showVodPromptState.value = false; vm.rememberLibraryReturn(); onOpenLibrary(matchingVod); true }
                else if (uiState.value.nextUp != null) { vm.consumeNext()?.let(onPlay); true }
                else if (recListState.value) { recFilesState.value.getOrNull(recordingIndexState.intValue)?.let { onPlay(PlayArgs("MOVIE", it.id, it.path, it.title, live = false, source = "recordings")) }; recListState.value = false; true }
                else if (!sideListState.value && !browseGuideState.value) {
                    // With the overlay visible on the Rail stage, OK triggers the rail action
                    // directly. Otherwise PlayerHud.pad turns OK into the act for the current
                    // stage and live flag.
                    if (overlayState.value && hudState.value == PlayerHudStage.Rail) applyHud(matchingVod, vm, railItems, uiState, hudState, overlayState, overlayGenState, railFocusedState, transportIndexState, railIndexState, toolIndexState, ctx, transportBlocked, onPlay, seekGestureState, onOpenGuide, activity, scope, trackMenuKindState, onOpenLibrary, sideListState, browseGuideState, sideNavState, recordings, recordingIndexState, recListState, playerMenuTitleState, playerMenuIndexState, playerMenuState, trackMenuOwnerState, settings, PlayerHudAct.RailOk)
                    else { val act = PlayerHud.pad(hudState.value, Dpad.Ok, uiState.value.live); applyHud(matchingVod, vm, railItems, uiState, hudState, overlayState, overlayGenState, railFocusedState, transportIndexState, railIndexState, toolIndexState, ctx, transportBlocked, onPlay, seekGestureState, onOpenGuide, activity, scope, trackMenuKindState, onOpenLibrary, sideListState, browseGuideState, sideNavState, recordings, recordingIndexState, recListState, playerMenuTitleState, playerMenuIndexState, playerMenuState, trackMenuOwnerState, settings, act) }
                }
                else {
                    // OK in the side list or the guide tunes the highlighted
                    // channel and closes both.
                    val item = if (sideListState.value) uiState.value.neighbors.getOrNull(sideNavState.value.itemIndex) else vm.guideChannels.value.getOrNull(liveNavState.value.itemIndex)
                    // The side list reads the neighbors list at sideNavState's index, while the
                    // guide reads guideChannels at liveNavState's index. An index out of range
                    // yields null, so nothing is tuned, but both lists are still closed.
                    item?.let { vm.playChannel(it) }
                    sideListState.value = false; browseGuideState.value = false; pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState); true
                }
            } else {
                // Long-press OK opens the player menu.
                pendingLongMenuState.value = true
                // The pending flag is set before the menu opens. It is cleared again once the menu
                // owns keys, or when a new seek gesture starts.
                openPlayerMenu(
                    scope, trackMenuKindState, multiState, paneState, playerMenuTitleState, playerMenuIndexState, vm,
                    multiOrderState, multiPanesState, playerMenuState, uiState, currentRecordAction, lineCountState,
                    hudState, overlayState, overlayGenState, railFocusedState, transportIndexState,
                )
                true
            }
        }
        android.view.KeyEvent.KEYCODE_GUIDE -> {
            // The guide key does not consult the HUD or the lists; it always opens the guide and
            // is consumed.
            openRealGuide(vm, onOpenGuide)
            true
        }
        android.view.KeyEvent.KEYCODE_SEARCH -> {
            // Opening search shows the overlay. From then on, search takes all keys except
            // Back/Escape through the search check above.
            searchOpenState.value = true
            pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState)
            true
        }
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
            // In multiview the toggle applies to the selected pane and does not refresh the
            // overlay. Single playback toggles and then shows the overlay.
            if (multiState.value) vm.toggleMultiPlayback(paneState.intValue)
            else { vm.togglePlay(); pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState) }
            true
        }
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
            // Play and pause set an explicit state rather than toggling, so repeated presses have
            // the same effect as one.
            if (multiState.value) vm.setMultiPlaying(paneState.intValue, true)
            else vm.setPlaying(true)
            true
        }
        android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            // Pause mirrors play: it targets the selected pane in multiview and the main player
            // otherwise, without touching the overlay.
            if (multiState.value) vm.setMultiPlaying(paneState.intValue, false)
            else vm.setPlaying(false)
            true
        }
        android.view.KeyEvent.KEYCODE_MENU,
        android.view.KeyEvent.KEYCODE_INFO -> {
            // Menu and Info open the same menu as long-press OK, but without setting the pending
            // long-press flag.
            openPlayerMenu(
                scope, trackMenuKindState, multiState, paneState, playerMenuTitleState, playerMenuIndexState, vm,
                multiOrderState, multiPanesState, playerMenuState, uiState, currentRecordAction, lineCountState,
                hudState, overlayState, overlayGenState, railFocusedState, transportIndexState,
            )
            true
        }
        android.view.KeyEvent.KEYCODE_DPAD_UP,
        android.view.KeyEvent.KEYCODE_DPAD_DOWN,
        android.view.KeyEvent.KEYCODE_DPAD_LEFT,
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
            // If keyToDpad does not map the code, the key is left unhandled instead of reaching
            // the HUD.
            val d = keyToDpad(keyCode) ?: return false
            // Arrows go to the first open owner in this order: the guide grid, the recordings
            // list, the side list, the multiview panes, and then the HUD. The side list's item
            // count has a floor of one, so an empty neighbor list still gives reduce a positive
            // count. In multiview, the move follows the displayed pane order from paneOrder, and
            // the new pane is then selected in the view model.
            if (browseGuideState.value) { liveNavState.value = reduce(liveNavState.value, d, NavLayout(NavLayout.Kind.Player, pageSize = 64, itemCount = vm.guideChannels.value.size.coerceAtLeast(1), wrap = true)); true }
            else if (recListState.value) { recordingIndexState.intValue = PlayerRecordingInput.move(recordingIndexState.intValue, d, recFilesState.value.size); true }
            else if (sideListState.value) { sideNavState.value = reduce(sideNavState.value, d, NavLayout(NavLayout.Kind.Player, pageSize = 0, itemCount = uiState.value.neighbors.size.coerceAtLeast(1), wrap = false)); true }
            else if (multiState.value) { paneState.intValue = MultiView.moveDisplayedPane(paneState.intValue, d, MultiView.paneOrder(multiOrderState.value, vm.multiChannels.value.size)); vm.selectMultiPane(paneState.intValue); true }
            else applyHud(matchingVod, vm, railItems, uiState, hudState, overlayState, overlayGenState, railFocusedState, transportIndexState, railIndexState, toolIndexState, ctx, transportBlocked, onPlay, seekGestureState, onOpenGuide, activity, scope, trackMenuKindState, onOpenLibrary, sideListState, browseGuideState, sideNavState, recordings, recordingIndexState, recListState, playerMenuTitleState, playerMenuIndexState, playerMenuState, trackMenuOwnerState, settings, PlayerHud.pad(hudState.value, d, uiState.value.live))
        }
        android.view.KeyEvent.KEYCODE_CHANNEL_UP -> {
            // Channel up zaps by -1 and channel down by +1. In multiview the zap applies only to
            // the selected pane and the overlay is not refreshed.
            if (multiState.value) vm.zapPane(-1, paneState.intValue)
            else { vm.zap(-1); pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState) }
            true
        }
        android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> {
            // Channel down mirrors channel up with the opposite step.
            if (multiState.value) vm.zapPane(1, paneState.intValue)
            else { vm.zap(1); pokeOverlay(hudState, overlayState, overlayGenState, railFocusedState, uiState, transportIndexState) }
            true
        }
        else -> false
    }
    }
}
