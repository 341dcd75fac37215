/*
 * Shows a centred modal list of entries and lets the D-pad or a click pick one, reporting its ID
 * through onSelect or closing through onClose. The highlight is kept as both an index and an ID,
 * so that MyListPolicy.selection can recompute the index whenever the entry IDs change. A preview
 * key handler on the focused column moves the highlight, confirms or closes. A separate effect
 * asks MyListScroll.follow for a scroll target whenever the highlight or list size changes.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import androidx.tv.material3.Text
import kotlinx.coroutines.flow.first
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

/**
 * Modal picker over the My List entries: the D-pad moves the highlighted row,
 * Left / Right jump a page, OK or a click selects and Back closes.
 */
@Composable
fun MyListCategoryPicker(
    title: String,
    entries: List<MyListPickerEntry>,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
) {
    val tokens = LocalQ.current
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Index and ID of the highlighted entry; both start over when the title changes.
    var selectedIndex by remember(title) { mutableIntStateOf(0) }
    // Stays null until the user moves the highlight or clicks a row, so a list change before that
    // passes only the index to the policy.
    var selectedId by remember(title) { mutableStateOf<String?>(null) }
    // OK selects on KeyUp only after this picker saw the matching first KeyDown,
    // so an OK press that began before the picker opened does not select.
    var acceptOkUp by remember { mutableStateOf(false) }
    // Cleared on the KeyUp that selects, so one press gives at most one onSelect, and a later
    // KeyUp without a fresh KeyDown is ignored.
    var okIsDown by remember { mutableStateOf(false) }

    // Keyed on the list of IDs, so this reruns when IDs are added, removed or reordered, but not
    // when only a label or saved flag changes.
    LaunchedEffect(entries.map { it.id }) {
        val ids = entries.map { it.id }
        selectedIndex = MyListPolicy.selection(selectedId, selectedIndex, ids)
    }

    // Keep the highlighted row in view unless lists follow the finger; waits until
    // the list has laid out every entry before scrolling.
    val fingerScroll = listsFollowFinger()
    LaunchedEffect(fingerScroll, selectedIndex, entries.size) {
        if (fingerScroll) return@LaunchedEffect
        if (entries.isEmpty()) return@LaunchedEffect
        // Suspends until the layout reports exactly entries.size items, so the visible item
        // offsets read below belong to the current list.
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it == entries.size }
        val layout = listState.layoutInfo
        // Clamped because the index can sit past the end after the list shrinks, until the
        // selection effect reruns.
        val index = selectedIndex.coerceIn(entries.indices)
        val items = layout.visibleItemsInfo
            .map { MyListScroll.Item(it.index, it.offset, it.size) }
        val scroll = MyListScroll.follow(
            index,
            items,
            layout.viewportStartOffset,
            layout.viewportEndOffset,
        )
        // A null result means no scroll is needed; otherwise the list jumps, without animation, to
        // the returned item and offset.
        if (scroll != null) {
            listState.scrollToItem(scroll.index, scroll.offset)
        }
    }

    // Take focus on open so D-pad keys reach the picker.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Every branch returns true, so all keys, including unmapped ones, are consumed in preview and
    // never reach the rows or anything behind the modal.
    val onKey: (KeyEvent) -> Boolean = { evt ->
        val native = evt.nativeKeyEvent
        when (val dpad = keyToDpad(native.keyCode)) {
            Dpad.Up, Dpad.Down -> {
                if (evt.type == KeyEventType.KeyDown && entries.isNotEmpty()) {
                    // Moves one row and clamps at the ends: at index 0, Up gives -1, which is
                    // clamped back to 0. The empty-list guard matters because coerceIn over an
                    // empty range throws.
                    selectedIndex = (selectedIndex + if (dpad == Dpad.Down) 1 else -1)
                        .coerceIn(entries.indices)
                    // Recording the ID lets the selection effect find this entry again if the list
                    // changes.
                    selectedId = entries[selectedIndex].id
                }
                true
            }
            Dpad.Ok -> {
                // repeatCount 0 admits only the first KeyDown of a press, so auto-repeat while OK
                // is held does not re-arm it.
                if (evt.type == KeyEventType.KeyDown && native.repeatCount == 0) {
                    acceptOkUp = true
                    okIsDown = true
                }
                if (evt.type == KeyEventType.KeyUp && acceptOkUp && okIsDown) {
                    okIsDown = false
                    // getOrNull means an empty or shrunken list selects nothing instead of
                    // throwing.
                    entries.getOrNull(selectedIndex)?.let { onSelect(it.id) }
                }
                true
            }
            Dpad.Back -> {
                // Back closes on release; its KeyDown is consumed as well.
                if (evt.type == KeyEventType.KeyUp) onClose()
                true
            }
            Dpad.Left, Dpad.Right -> {
                if (evt.type == KeyEventType.KeyDown && entries.isNotEmpty()) {
                    // Jumps six rows per press: with 10 entries at index 7, Right gives 13,
                    // clamped to 9; Left from index 4 gives -2, clamped to 0.
                    selectedIndex = (selectedIndex + if (dpad == Dpad.Right) 6 else -6)
                        .coerceIn(entries.indices)
                    selectedId = entries[selectedIndex].id
                }
                true
            }
            else -> true
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(tokens.bg.copy(alpha = 0.94f)),
        contentAlignment = Alignment.Center,
    ) {
        // Focus and key handling sit on this column, so the whole panel is one focus target, and
        // the rows are highlighted from selectedIndex rather than from their own focus.
        Column(
            modifier = Modifier
                .width(640.dp)
                .heightIn(max = 440.dp)
                .background(tokens.surface)
                .padding(20.dp)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent(onKey),
        ) {
            Text(
                title,
                color = tokens.text,
                fontSize = 23.sp,
                fontFamily = Outfit,
            )
            Text(
                "Select to change · Left / Right page · Back to close",
                color = tokens.muted,
                fontSize = 12.sp,
                fontFamily = Outfit,
            )
            Spacer(Modifier.height(12.dp))
            if (entries.isEmpty()) {
                Text(
                    "No available items in this source and profile",
                    color = tokens.muted,
                    fontFamily = Outfit,
                )
            }
            // A weight with fill false lets the list shrink to its content while staying inside
            // the 440 dp cap, which leaves room for the counter. Drag scrolling is on only when
            // lists follow the finger, the same case in which the highlight effect skips
            // scrolling.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                state = listState,
                userScrollEnabled = listsFollowFinger(),
            ) {
                // Rows are keyed by ID, so IDs must be unique within entries, because LazyColumn
                // rejects duplicate keys.
                itemsIndexed(entries, key = { _, it -> it.id }) { index, entry ->
                    val selected = index == selectedIndex
                    // A click moves the highlight before calling onSelect, so the counter and any
                    // later list change agree with the clicked row.
                    NavHighlightBox(
                        false,
                        selected,
                        onClick = {
                            selectedIndex = index
                            selectedId = entry.id
                            onSelect(entry.id)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                    ) {
                        // Saved entries get a check mark and the others a plus; the text is
                        // limited to one line.
                        Text(
                            text = (if (entry.saved) "✓  " else "+  ") + entry.label,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            color = tokens.text,
                            fontSize = 15.sp,
                            fontFamily = Outfit,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Shows a one-based position: index 2 of 5 reads "3 / 5", and an empty list reads "0 /
            // 0".
            Text(
                "${if (entries.isEmpty()) 0 else selectedIndex + 1} / ${entries.size}",
                modifier = Modifier.padding(top = 8.dp),
                color = tokens.muted,
                fontSize = 11.sp,
                fontFamily = Outfit,
            )
        }
    }
}
