/*
 * Draws a full-screen remote-driven dialog where the user ticks which of the snapshot's entries
 * stay saved, with a row of toolbar actions above a scrolling checklist. One preview key handler
 * on the focusable column takes every key: it moves either a toolbar index or a list focus index,
 * and it sends OK presses through toggle. Selection lives in an autosave value that is rebuilt
 * whenever the snapshot token changes. Each step that turns saving on calls onSave with the
 * selected ids and a callback that writes the result back into that value.
 */
package tv.q.player.ui.mylist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text

import kotlinx.coroutines.flow.first

import tv.q.player.data.repo.QRepository
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

/**
 * The caller supplies busy and error. onSave receives the selected ids and must later invoke the
 * Boolean callback so this dialog can leave its saving state.
 */
@Composable
fun MyListBulkPicker(title: String, snapshot: QRepository.MyListBulkSnapshot?, busy: Boolean, error: String?, onSave: (Set<String>, (Boolean) -> Unit) -> Unit, onClose: () -> Unit) {
    val toks = localQ.current
    val root = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val entries = snapshot?.entries.orEmpty()
    // The value is rebuilt when the token changes, seeded with every entry id and the ids already
    // marked saved; entries a (saved) and b give all {a, b} and selected {a}.
    var autosave by remember(snapshot?.token) { mutableStateOf(MyListAutosave(entries.mapTo(HashSet()) { it.id }, entries.filter { it.saved }.mapTo(HashSet()) { it.id })) }
    val selected = autosave.selected
    // The focused row resets to the first row for each new token, while inToolbar and toolbar are
    // not keyed and carry over.
    var focus by remember(snapshot?.token) { mutableIntStateOf(0) }
    var inToolbar by remember { mutableStateOf(true) }
    var toolbar by remember { mutableIntStateOf(0) }
    val keys = remember(snapshot?.token) { MyListTickKeys() }
    // While a clear is awaiting confirmation, Back cancels it through confirm(false) and returns
    // to the first button; otherwise the dialog closes only when nothing is busy and canClose
    // allows it.
    val closeSelection = { if (autosave.confirmClear) { autosave = autosave.confirm(false); toolbar = 0 } else if (!busy && autosave.canClose) onClose() }
    val toggle = {
        keys.event(false, 0, false)
        if (!busy && !autosave.saving) {
            // The prior value is kept so the steps below can detect confirmClear and saving
            // changing across this single update.
            val before = autosave
            // Index 2 means Done only outside confirmation, because the confirmation row has just
            // two labels.
            if (inToolbar && !autosave.confirmClear && toolbar == 2) {
                closeSelection()
            } else if (snapshot != null && error == null && !autosave.blocked) {
                autosave = when {
                    // In the confirmation row, index 1 (Confirm clear all) passes true and index 0
                    // (Keep items) passes false.
                    autosave.confirmClear -> autosave.confirm(toolbar == 1)
                    inToolbar -> when (toolbar) {
                        0 -> autosave.selectAll()
                        1 -> autosave.requestClear()
                        else -> autosave
                    }
                    else -> entries.getOrNull(focus)?.id?.let(autosave::toggle) ?: autosave
                }
                // When the prompt opens, focus is forced to the toolbar on index 0, so an OK
                // pressed right away picks Keep items.
                if (autosave.confirmClear) {
                    inToolbar = true
                    toolbar = 0
                } else if (before.confirmClear) {
                    toolbar = 0
                }
                // onSave fires only on the step where saving turns on; its callback applies
                // finish(ok) to whatever value autosave holds when the result arrives.
                if (!before.saving && autosave.saving) {
                    onSave(autosave.selected) { ok -> autosave = autosave.finish(ok) }
                }
            }
        }
    }

    // The column must own focus, or its key handler never receives remote keys.
    LaunchedEffect(Unit) { root.requestFocus() }
    val fingerScroll = listsFollowFinger()
    // The effect restarts whenever focus, entry count, toolbar mode or the touch setting changes;
    // with touch scrolling on, or the toolbar focused, the list is left alone.
    LaunchedEffect(fingerScroll, focus, entries.size, inToolbar) {
        if (fingerScroll) return@LaunchedEffect
        if (inToolbar || entries.isEmpty()) return@LaunchedEffect
        // Wait until the list knows about every entry before following the focused row.
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it == entries.size }
        // follow returns a nullable target, and a null target leaves the list where it is.
        listState.layoutInfo
            .let { layout ->
                MyListScroll.follow(
                    focus,
                    layout.visibleItemsInfo.map { MyListScroll.Item(it.index, it.offset, it.size) },
                    layout.viewportStartOffset,
                    layout.viewportEndOffset
                )
            }
            ?.let { listState.scrollToItem(index = it.index, scrollOffset = it.offset) }
    }
    // Toolbar indices change meaning with these labels, so every toolbar check depends on
    // confirmClear.
    val labels = if (autosave.confirmClear) listOf("Keep items", "Confirm clear all") else listOf("Select all", "Clear all", "Done")
    Box(Modifier.fillMaxSize().background(toks.bg.copy(alpha = .96f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(680.dp).heightIn(max = 440.dp).background(toks.surface).padding(20.dp)
                .focusRequester(root).focusable().onPreviewKeyEvent { event -> when (keyToDpad(event.nativeKeyEvent.keyCode)) {
                    Dpad.Left, Dpad.Right, Dpad.Down, Dpad.Up -> {
                        // Moves happen on key down only; Android repeats arrive as further key
                        // downs, so holding a direction keeps moving.
                        if (KeyEvent(event.nativeKeyEvent).type == KeyEventType.KeyDown) {
                            if (inToolbar) when (keyToDpad(event.nativeKeyEvent.keyCode)) {
                                Dpad.Left -> toolbar = (toolbar - 1).coerceAtLeast(0)
                                // The clamp is 2 normally and 1 during confirmation.
                                Dpad.Right -> toolbar = (toolbar + 1).coerceAtMost(labels.lastIndex)
                                // Leaving the toolbar needs at least one entry and no pending
                                // confirmation.
                                Dpad.Down -> if (entries.isNotEmpty() && !autosave.confirmClear) inToolbar = false
                                else -> Unit
                            } else when (keyToDpad(event.nativeKeyEvent.keyCode)) {
                                // Left and Right jump six rows: from row 3 Left gives 0, and with
                                // 10 entries Right from row 7 stops at 9.
                                Dpad.Left -> focus = (focus - 6).coerceAtLeast(0)
                                Dpad.Right -> focus = (focus + 6).coerceAtMost(entries.lastIndex)
                                Dpad.Down -> focus = (focus + 1).coerceAtMost(entries.lastIndex)
                                // Up from the first row is the only way back to the toolbar.
                                Dpad.Up -> if (focus <= 0) inToolbar = true else focus -= 1
                                else -> Unit
                            }
                        }; true
                    }
                    // Back acts on key up. The BackHandler below routes system back through the
                    // same closeSelection.
                    Dpad.Back -> { if (KeyEvent(event.nativeKeyEvent).type == KeyEventType.KeyUp) closeSelection(); true }
                    // keys.event gets the down flag, the repeat count and whether editing is
                    // allowed; toggle runs only when it returns true.
                    Dpad.Ok -> { if (keys.event(KeyEvent(event.nativeKeyEvent).type == KeyEventType.KeyDown, event.nativeKeyEvent.repeatCount, !busy && !autosave.saving)) toggle(); true }
                    else -> true
                } }) {
            Text(title, color = toks.text, fontSize = 23.sp, fontFamily = outfit)
            // Status priority is saving, then error, pending clear, blocked, saved and finally the
            // default hint.
            val status = if (busy || autosave.saving) "Saving… edits and closing wait for verification"
                else error ?: if (autosave.confirmClear) "Clear all these items? Saved changes cannot be discarded."
                    else if (autosave.blocked) "Not verified; some changes may have applied. Close and reopen to review."
                    else if (autosave.saved) "Saved · Tick to save immediately · Back closes"
                    else "Each tick saves immediately · Up for actions · Left / Right page · Back closes"
            Text(status, color = toks.muted, fontSize = 12.sp, fontFamily = outfit)
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                labels.forEachIndexed { index, label ->
                    val sel = inToolbar && toolbar == index
                    // A click selects that button and runs the same toggle path as OK.
                    NavHighlightBox(selected = false, focused = sel, onClick = { inToolbar = true; toolbar = index; toggle() }, modifier = Modifier.height(42.dp)) {
                        Text(label, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = toks.text, fontSize = 14.sp, fontFamily = outfit)
                    }
                }
            }
            when {
                // Until a snapshot arrives, an error shows in place of the loading line.
                snapshot == null -> Text(error ?: "Loading eligible items…", color = toks.muted, fontFamily = outfit)
                entries.isEmpty() -> Text("No available items in this source and profile", color = toks.muted, fontFamily = outfit)
            }
            // The same touch setting also decides whether the list scrolls by hand.
            val followFinger = tv.q.player.ui.input.listsFollowFinger()
            LazyColumn(state = listState, userScrollEnabled = followFinger, modifier = Modifier.weight(1f, fill = false)) {
                // Rows are keyed by entry id, so each row keeps its identity when the entries
                // change.
                itemsIndexed(entries, key = { _, entry -> entry.id }) { index, entry ->
                    val sel = !inToolbar && focus == index
                    // Clicks are ignored while busy, saving or confirming a clear.
                    NavHighlightBox(selected = false, focused = sel, onClick = { if (!busy && !autosave.saving && !autosave.confirmClear) { inToolbar = false; focus = index; toggle() } }, modifier = Modifier.fillMaxWidth().height(44.dp)) {
                        Text("${if (entry.id in selected) "✓" else "□"}  ${entry.label}", Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = toks.text, fontSize = 15.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Focus is shown 1-based and as 0 when empty; 2 ticked of 5 with the first row focused
            // reads 2 selected / 5 total · 1 / 5.
            Text("${selected.size} selected / ${entries.size} total  ·  ${if (entries.isNotEmpty()) focus + 1 else 0} / ${entries.size}", Modifier.padding(top = 8.dp), color = toks.muted, fontSize = 12.sp, fontFamily = outfit)
        }
    }
    BackHandler(onBack = { closeSelection() })
}
