/*
 * Provides a TV context-menu overlay along with pure helpers: a cursor reducer, Back and OK hold
 * resolvers, and builders for the channel and multi-view item lists. TvMenuOverlay keeps the
 * cursor, an armed flag and an okDown flag in remembered Compose state. It routes every native key
 * event through handle, which calls move to step the cursor and report it through onIndex, and
 * fireOk to pass the highlighted item to onSelect. An OK only selects when this overlay saw its
 * key-down before the matching key-up.
 */
package tv.q.player.ui.menu

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

/** Pure cursor reducer: move up/down one item, clamped (NO wrap); any other key
 *  leaves the index unchanged. An empty list always yields 0. */
internal fun reduceMenu(index: Int, key: Dpad, count: Int): Int {
    // This guard keeps count - 1 from going negative; with count 0, Down would otherwise coerce to
    // -1.
    if (count <= 0) return 0
    var i = index
    when (key) {
        // The cursor is clamped rather than wrapped: with count 3, Up from 0 stays 0 and Down from
        // 2 stays 2.
        Dpad.Up -> i = (i - 1).coerceAtLeast(0)
        Dpad.Down -> i = (i + 1).coerceAtMost(count - 1)
        else -> Unit
    }
    // The input is never pulled back into 0..count-1 here, so Up from 5 with count 3 returns 4;
    // callers pass an in-range index.
    return i
}

/** Pure back-behaviour for a held/released Back:
 *    - `ResumeWatching` if it crossed the long-press threshold, else
 *    - `Leave` if it was pressed, else
 *    - `Ignore`. */
internal fun resolveHeldBack(backDown: Boolean, backLong: Boolean): HeldBack = when {
    // backLong is checked before backDown, so a long press returns only ResumeWatching and never
    // Leave as well.
    backLong -> HeldBack.ResumeWatching
    backDown -> HeldBack.Leave
    else -> HeldBack.Ignore
}

/** Pure OK/ENTER centre-button resolver:
 *    - `SelectMenu`  while an overlay is open AND OK is down,
 *    - `Ignore`      while an overlay is open with OK idle,
 *    - `OpenMenu`    OK long-held with no overlay open,
 *    - `Activate`    OK down with no overlay open,
 *    - `Ignore`      otherwise. */
internal fun resolveHeldOk(overlayOpen: Boolean, okDown: Boolean, okLong: Boolean): HeldOk =
    when {
        // The overlay check comes first, so okLong is ignored while a menu is open and a long hold
        // cannot open a second menu over it.
        overlayOpen && okDown -> HeldOk.SelectMenu
        overlayOpen -> HeldOk.Ignore
        okLong -> HeldOk.OpenMenu
        okDown -> HeldOk.Activate
        else -> HeldOk.Ignore
    }

/** Items for a channel card's context menu: Play · Favourite · Multi-view ·
 *  Record/Stop · [Remind me · Remind and record] · [All reminders] · Audio ·
 *  Subtitles · [Exit]. */
internal fun channelMenuItems(
    favourite: Boolean,
    recording: Boolean,
    /** false drops the "Exit app" row. */
    includeExit: Boolean = true,
    /** Not used by this list. */
    lines: Int = 1,
    /** Not used by this list. */
    watching: Boolean = true,
    /** Shows "Remind me" + "Remind and record" and relabels the record row. */
    canRemind: Boolean = false,
    /** Adds an "All reminders" row. */
    showReminders: Boolean = false,
): List<TvMenuItem> = buildList {
    // Rows are added in a fixed order, so a row's position shifts whenever an earlier conditional
    // row is left out; the ids stay stable.
    add(TvMenuItem("play", "Play"))
    add(FavouriteMenu.item(favourite))
    add(TvMenuItem("multi", "Multi-view"))
    // canRemind wins over recording: with both true, the label is "Record this programme" under
    // the same "rec" id, so only the flags tell the cases apart.
    add(TvMenuItem("rec", when {
        canRemind -> "Record this programme"
        recording -> "Stop recording"
        else -> "Record"
    }))
    if (canRemind) {
        add(TvMenuItem("remind", "Remind me"))
        add(TvMenuItem("remindrec", "Remind and record"))
    }
    if (showReminders) add(TvMenuItem("reminders", "All reminders"))
    add(TvMenuItem("audio", "Audio tracks"))
    add(TvMenuItem("subs", "Subtitles"))
    if (includeExit) add(TvMenuItem("exit", "Exit app"))
}

/** The single-select "screens to open" list: 2–5 cells, or back to single view. */
internal fun multiViewMenuItems(): List<TvMenuItem> = listOf(
    TvMenuItem("multi2", "2 screens"),
    TvMenuItem("multi3", "3 screens"),
    TvMenuItem("multi4", "4 screens"),
    TvMenuItem("multi5", "5 screens"),
    TvMenuItem("single", "Single view"),
)

/**
 * A centred menu overlay (dim scrim + a small focused list) with its own D-pad
 * handling:
 *  - **OK activates ONLY on the key-UP of an armed press.** An OK that was
 *    already held when the menu opened arrives as repeats and is ignored until
 *    a fresh key-down arms the menu.
 *  - **Back closes on its first key-down** (`repeatCount == 0`), so a held Back
 *    doesn't retrigger.
 *  - Up/Down move the cursor (clamped); Left/Right are consumed.
 *
 * [index] seeds the cursor; [onIndex] is told of every cursor move.
 */
@Composable
fun TvMenuOverlay(
    title: String,
    items: List<TvMenuItem>,
    index: Int,
    onSelect: (TvMenuItem) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    /** An optional caption under the list, shown when not blank. */
    caption: String? = null,
    onIndex: ((Int) -> Unit)? = null,
) {
    val focus = remember { FocusRequester() }
    // The menu cursor, re-seeded from [index] whenever the item list changes.
    val localIndex = remember(items) {
        mutableIntStateOf(index.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }
    // okDown: an armed OK is currently pressed; armed: an OK key-down was seen by this menu.
    val okDown = remember { mutableStateOf(false) }
    // These two flags are not keyed on items, so they survive a list change; armed becomes true
    // only when this overlay handles an OK key-down that is not a repeat, or when it is already
    // armed.
    val armed = remember { mutableStateOf(false) }
    // An index outside items.indices is ignored here, so the cursor keeps its current position
    // rather than jumping.
    LaunchedEffect(index, items.size) {
        if (index in items.indices) localIndex.intValue = index
    }
    LaunchedEffect(items) {
        // requestFocus can throw if the requester is not yet attached; the failure is swallowed,
        // and the Box only receives keys once it holds focus.
        runCatching { focus.requestFocus() }
    }
    // The full-screen scrim is the focus target, so every key reaches handle while the overlay is
    // shown.
    Box(
        modifier = modifier.fillMaxSize().background(Color(0x99000000))
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { handle(onClose, armed, okDown, items, onSelect, localIndex, onIndex, it.nativeKeyEvent) }
            .onKeyEvent { handle(onClose, armed, okDown, items, onSelect, localIndex, onIndex, it.nativeKeyEvent) },
        contentAlignment = Alignment.Center,
    ) {
        MenuPanel(title, items, localIndex.intValue, onSelect, caption)
    }
}

/**
 * A menu drawn over a screen whose own TvNavFrame drives it: the list with [index] highlighted,
 * and a tap on a row picks it. Keys stay with the caller.
 */
@Composable
fun TvMenu(title: String, items: List<TvMenuItem>, index: Int, onPick: (TvMenuItem) -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        MenuPanel(title, items, index, onPick, null)
    }
}

/** The menu's panel: the title, the rows with [index] highlighted, and an optional caption. */
@Composable
private fun MenuPanel(title: String, items: List<TvMenuItem>, index: Int, onSelect: (TvMenuItem) -> Unit, caption: String?) {
    val q = localQ.current
    // The panel caps at 420dp tall and scrolls, so long lists stay inside it.
    Column(
        Modifier.widthIn(min = 300.dp, max = 400.dp).heightIn(max = 420.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xF214171C))
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = title.uppercase(Locale.ROOT),
            color = q.ice,
            fontSize = 11.sp,
            fontFamily = outfit,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.padding(top = 8.dp))
        // A row is highlighted when its position equals the cursor, and the lambda passed here
        // calls onSelect with that row's item directly, outside the key machine.
        items.forEachIndexed { i, item ->
            NavHighlightBox(
                false,
                i == index,
                { onSelect(item) },
                Modifier.fillMaxWidth().padding(vertical = 1.dp),
                8.dp,
            ) {
                Text(
                    text = item.label,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = q.text,
                    fontSize = 15.sp,
                    fontFamily = outfit,
                )
            }
        }
        // The caption is drawn only when it is non-null and has a non-whitespace character.
        if (!caption.isNullOrBlank()) {
            Text(
                text = caption, modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = q.ice,
                fontSize = 12.sp,
                fontFamily = outfit,
            )
        }
    }
}

private fun move(
    items: List<TvMenuItem>,
    onIndex: ((Int) -> Unit)?,
    localIndex: MutableIntState,
    key: Dpad,
) {
    // onIndex is called even when the cursor sits at an edge and did not move.
    val next = reduceMenu(localIndex.intValue, key, items.size)
    localIndex.intValue = next
    onIndex?.invoke(next)
}

private fun fireOk(
    items: List<TvMenuItem>,
    onSelect: (TvMenuItem) -> Unit,
    localIndex: MutableIntState,
) {
    // An out-of-range cursor or an empty list selects nothing instead of throwing.
    items.getOrNull(localIndex.intValue)?.let { onSelect(it) }
}

/** The menu's key machine: OK activates on the key-UP of an armed press, Back
 *  closes on its first key-down, Up/Down move the cursor. Returns whether the
 *  key was consumed. */
private fun handle(
    onClose: () -> Unit,
    armed: MutableState<Boolean>,
    okDown: MutableState<Boolean>,
    items: List<TvMenuItem>,
    onSelect: (TvMenuItem) -> Unit,
    localIndex: MutableIntState,
    onIndex: ((Int) -> Unit)?,
    event: android.view.KeyEvent,
): Boolean {
    // The native event is wrapped only to read its Compose key-down or key-up type.
    val type = androidx.compose.ui.input.key.KeyEvent(event).type
    val key = keyToDpad(event.keyCode)
    // OK is recognised either by its raw keycode or by keyToDpad mapping the key to Ok.
    val isOkKey = isOkKeyCode(event.keyCode) || key == Dpad.Ok
    if (isOkKey) {
        if (type == KeyEventType.KeyDown) {
            // Repeats of an OK held before this menu saw a press: ignore until armed.
            if (!armed.value && event.repeatCount > 0) return true
            // Nothing in this file ever sets armed back to false, so after one fresh press later
            // presses do not need to re-arm.
            armed.value = true
            okDown.value = true
            return true
        }
        if (type == KeyEventType.KeyUp) {
            if (!armed.value) return true
            // okDown limits each key-down to one selection: a second key-up with no key-down in
            // between finds okDown false and does nothing.
            if (okDown.value) fireOk(items, onSelect, localIndex)
            okDown.value = false
            return true
        }
    }
    // Back is consumed on both down and up, so it never reaches the screen beneath the overlay.
    if ((isBackKeyCode(event.keyCode) || key == Dpad.Back) &&
        (type == KeyEventType.KeyDown || type == KeyEventType.KeyUp)
    ) {
        // Close on a real press only, never on a held Back's repeats.
        if (type == KeyEventType.KeyDown && event.repeatCount == 0) onClose()
        return true
    }
    // keyToDpad returns null for keys outside the D-pad set, and those fall through to other
    // handlers.
    val isDpad = key != null
    if (!isDpad) return false  // non-D-pad keys pass through
    return when {
        type == KeyEventType.KeyDown && key == Dpad.Up -> {
            move(items, onIndex, localIndex, Dpad.Up)
            true
        }
        type == KeyEventType.KeyDown && key == Dpad.Down -> {
            move(items, onIndex, localIndex, Dpad.Down)
            true
        }
        // Left, Right and any other mapped D-pad key are consumed without action, which keeps
        // focus from leaving the overlay.
        type == KeyEventType.KeyDown -> true
        type == KeyEventType.KeyUp -> true
        else -> true
    }
}

/** Keys that CLOSE this menu (Back + the keyboard Escape alias). */
internal fun isBackKeyCode(code: Int): Boolean =
    code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE
/** Keys that ACTIVATE the highlighted item (D-pad centre + Enter + numpad Enter). */
internal fun isOkKeyCode(code: Int): Boolean = code == KeyEvent.KEYCODE_DPAD_CENTER ||
    code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
