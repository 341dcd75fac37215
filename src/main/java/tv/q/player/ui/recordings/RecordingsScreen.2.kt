/*
 * Handles input for the recordings screen: D-pad movement, OK selection, back, and a per-row
 * action menu. All state lives in MutableState holders that the caller passes in. navState tracks
 * the pane (Mini, Hub or Content) and the row and item indices. menuState, indexState, rowState
 * and titleState together describe an open menu. While menuState is non-null, keys and selection
 * act on the menu instead of on navigation. openMenu must record rowState before applyMenu reads
 * it, and applyMenu clears both afterwards. Content is either a grid page of zones, reached
 * through rowAt and CinemaFocus, or a flat list of rows.
 */
package tv.q.player.ui.recordings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderAlarms
import tv.q.player.player.ReminderStore
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.components.Hub
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.reduceMenu
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.clamp

internal object RecordingsScreenState {
    fun elapsedMillis(state: MutableState<Long>): Long = state.value

    fun nowMillis(state: MutableState<Long>): Long = state.value

    /**
     * A null channel does nothing; otherwise the channel is turned into play arguments tagged with
     * the "recordings" source.
     */
    fun openLive(channel: Channel?, onPlay: (PlayArgs) -> Unit) {
        channel?.let { onPlay(it.toPlay("recordings")) }
    }

    fun navValue(state: MutableState<NavState>): NavState = state.value

    fun menuValue(state: MutableState<List<TvMenuItem>?>): List<TvMenuItem>? = state.value

    fun indexValue(state: MutableState<Int>): Int = state.value

    fun setIndex(state: MutableState<Int>, value: Int) {
        state.value = value
    }

    fun titleValue(state: MutableState<String?>): String? = state.value

    fun rowValue(state: MutableState<RecordingsRow?>): RecordingsRow? = state.value

    /**
     * Playback starts only for kinds that canPlay accepts and rows with a non-blank path. It plays
     * as non-live MOVIE content, and the content id falls back to row.id when recordingId is
     * blank.
     */
    fun playRow(onPlay: (PlayArgs) -> Unit, row: RecordingsRow) {
        if (!RecordingsDesk.canPlay(row.kind) || row.path.isBlank()) return
        onPlay(
            PlayArgs(
                kind = "MOVIE", contentId = row.recordingId.ifBlank { row.id }, url = row.path,
                title = row.title, live = false, source = "recordings"
            )
        )
    }

    /**
     * Selection is reset to the first item so a previous menu's index never carries over. For any
     * kind not listed, menuState becomes null, so no menu opens, but rowState and titleState are
     * still overwritten.
     */
    fun openMenu(
        rowState: MutableState<RecordingsRow?>,
        indexState: MutableState<Int>,
        titleState: MutableState<String?>,
        menuState: MutableState<List<TvMenuItem>?>,
        row: RecordingsRow
    ) {
        rowState.value = row
        indexState.value = 0
        titleState.value = row.title
        menuState.value = when (row.kind) {
            "recording" -> listOf(TvMenuItem("play", "Play"), TvMenuItem("delete", "Delete"))
            "live" -> listOf(TvMenuItem("stop", "Stop and save"))
            "reminder", "scheduled" ->
                listOf(TvMenuItem("cancel", if (row.kind == "scheduled") "Cancel scheduled recording" else "Cancel reminder"))
            else -> null
        }
    }

    /**
     * Acts on the row that openMenu captured. Delete runs on the IO dispatcher inside the given
     * scope. Cancel and stop touch the reminder store and alarms only when the row has a non-blank
     * reminderId.
     */
    fun applyMenu(
        manager: RecordingManager,
        context: Context,
        rowState: MutableState<RecordingsRow?>,
        onPlay: (PlayArgs) -> Unit,
        scope: CoroutineScope,
        store: ReminderStore,
        menuState: MutableState<List<TvMenuItem>?>,
        item: TvMenuItem
    ) {
        val row = rowState.value
        when (item.id) {
            "play" -> row?.let { playRow(onPlay, it) }
            "delete" -> row?.recordingId?.takeIf { it.isNotBlank() }?.let { id ->
                scope.launch(Dispatchers.IO) { manager.delete(id) }
            }
            "cancel" -> {
                // A blank or missing reminderId skips both the removal and the message, yet the
                // menu below still closes.
                row?.reminderId?.takeIf { it.isNotBlank() }?.let {
                    store.remove(it)
                    ReminderAlarms.cancel(context, it)
                    manager.message = if (row.kind == "scheduled") "Scheduled recording cancelled" else "Reminder cancelled"
                }
            }
            "stop" -> {
                // Stopping happens even when rowState is null, and the status message is set
                // either way.
                manager.stop(context)
                row?.reminderId?.takeIf { it.isNotBlank() }?.let {
                    store.remove(it)
                    ReminderAlarms.cancel(context, it)
                }
                manager.message = "Recording stopped — saving what was captured"
            }
        }
        // Menu and row are cleared for every item id, including unknown ones, so the menu never
        // stays open after a selection.
        menuState.value = null
        rowState.value = null
    }

    /**
     * Navigation changes are dropped while a menu is open, so focus cannot move behind it;
     * otherwise the new value is clamped to the layout.
     */
    fun onNavChanged(layout: NavLayout, menuState: MutableState<List<TvMenuItem>?>, navState: MutableState<NavState>, value: NavState) {
        if (menuState.value == null) navState.value = clamp(value, layout)
    }

    fun onSelect(
        onHub: (Hub) -> Unit,
        listMode: Boolean,
        page: CinemaPage,
        rows: List<RecordingsRow>,
        menuState: MutableState<List<TvMenuItem>?>,
        indexState: MutableState<Int>,
        manager: RecordingManager,
        context: Context,
        rowState: MutableState<RecordingsRow?>,
        onPlay: (PlayArgs) -> Unit,
        scope: CoroutineScope,
        store: ReminderStore,
        navState: MutableState<NavState>,
        channel: Channel?,
        titleState: MutableState<String?>
    ) {
        if (menuState.value != null) {
            // An index outside the current menu yields null and nothing is applied.
            menuState.value?.getOrNull(indexState.value)
                ?.let { applyMenu(manager, context, rowState, onPlay, scope, store, menuState, it) }
        } else when (navState.value.pane) {
            NavPane.Mini -> openLive(channel, onPlay)
            NavPane.Hub -> Hub.bar.getOrNull(navState.value.hubIndex)?.let(onHub)
            else -> if (!listMode) {
                // In grid mode, playable rows play at once and other kinds open their action menu.
                rowAt(page, navState.value.rowIndex, navState.value.itemIndex)?.let { row ->
                    if (RecordingsDesk.canPlay(row.kind)) playRow(onPlay, row) else openMenu(rowState, indexState, titleState, menuState, row)
                }
            } else {
                rows.getOrNull(navState.value.itemIndex)?.let { row ->
                    if (row.kind == "heading" || row.kind == "note" || row.kind == "empty") return@let
                    if (RecordingsDesk.canPlay(row.kind)) playRow(onPlay, row) else openMenu(rowState, indexState, titleState, menuState, row)
                }
            }
        }
    }

    /**
     * Always reports the key as consumed, either by closing the menu or by delegating to fallback.
     */
    fun handleBack(fallback: () -> Unit, menuState: MutableState<List<TvMenuItem>?>): Boolean {
        if (RecordingsNav.backTarget(menuState.value != null) == "menu") {
            menuState.value = null
        } else {
            fallback()
        }
        return true
    }

    fun openMenuAt(
        listMode: Boolean,
        rows: List<RecordingsRow>,
        page: CinemaPage,
        menuState: MutableState<List<TvMenuItem>?>,
        navState: MutableState<NavState>,
        rowState: MutableState<RecordingsRow?>,
        indexState: MutableState<Int>,
        titleState: MutableState<String?>
    ) {
        // Works only in the Content pane with no menu already open, using the focused list row or
        // grid cell.
        if (menuState.value != null || navState.value.pane != NavPane.Content) return
        (if (listMode) rows.getOrNull(navState.value.itemIndex) else rowAt(page, navState.value.rowIndex, navState.value.itemIndex))
            ?.let { openMenu(rowState, indexState, titleState, menuState, it) }
    }

}
