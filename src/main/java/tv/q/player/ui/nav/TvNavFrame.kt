/*
 * The key half of the D-pad layer: TvNavFrame holds Compose focus for a whole browse screen and
 * turns remote keys into calls. Directions move the screen's NavState through reduce (after the
 * screen's own onDpad had its say), OK fires on the key-up of a press the frame saw go down, a
 * held OK opens the long-press action, Back goes to the screen and is consumed when it says so.
 */
package tv.q.player.ui.nav

import android.view.KeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent

/**
 * @param onNav told of every move (the screen keeps, and may clamp or refuse, the new state).
 * @param onSelect OK on the focused cell (or on an open overlay's item).
 * @param onBack Back pressed; returns whether it was handled.
 * @param onMenu the Menu key.
 * @param onMini OK while the mini preview has focus; without it, OK there goes to [onSelect].
 * @param onLongPress OK held; without it a held OK does what a press does.
 * @param blocked while it answers true, directions move nothing.
 * @param onTextKey a typed character, or "<DEL>" for Delete.
 * @param onVoice the Search or voice key.
 * @param overlayOpen an overlay (menu) is up: directions go to [onDpad] only, held OK does nothing.
 * @param onDpad sees each direction first; true consumes it.
 * @param onHome the Home key, when the system passes it on.
 * @param editing a text field is taking the keys: Back goes to [onDismissEditing] (or [onBack]).
 */
@Composable
fun TvNavFrame(
    layout: NavLayout,
    nav: NavState,
    onNav: (NavState) -> Unit,
    onSelect: () -> Unit,
    onBack: () -> Boolean,
    modifier: Modifier = Modifier,
    onMenu: (() -> Unit)? = null,
    onMini: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    blocked: () -> Boolean = { false },
    onTextKey: ((String) -> Unit)? = null,
    onVoice: (() -> Unit)? = null,
    overlayOpen: Boolean = false,
    onDpad: ((Dpad) -> Boolean)? = null,
    onHome: (() -> Unit)? = null,
    editing: Boolean = false,
    onDismissEditing: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // okDown: an OK key-down this frame saw; longFired: that press already ran the long action;
    // backDown: a Back key-down this frame consumed, so its key-up is consumed too.
    val keys = remember { BooleanArray(3) }
    val state = rememberUpdatedState(NavFrameState(layout, nav, onNav, onSelect, onBack, onMenu, onMini, onLongPress, blocked, onTextKey, onVoice, overlayOpen, onDpad, onHome, editing, onDismissEditing))
    LaunchedEffect(overlayOpen, editing) { runCatching { focus.requestFocus() } }
    Box(
        modifier
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { handleNavKey(state.value, keys, it.nativeKeyEvent) },
    ) {
        content()
    }
}

private class NavFrameState(
    val layout: NavLayout,
    val nav: NavState,
    val onNav: (NavState) -> Unit,
    val onSelect: () -> Unit,
    val onBack: () -> Boolean,
    val onMenu: (() -> Unit)?,
    val onMini: (() -> Unit)?,
    val onLongPress: (() -> Unit)?,
    val blocked: () -> Boolean,
    val onTextKey: ((String) -> Unit)?,
    val onVoice: (() -> Unit)?,
    val overlayOpen: Boolean,
    val onDpad: ((Dpad) -> Boolean)?,
    val onHome: (() -> Unit)?,
    val editing: Boolean,
    val onDismissEditing: (() -> Unit)?,
)

private const val OK_DOWN = 0
private const val LONG_FIRED = 1
private const val BACK_DOWN = 2

private fun handleNavKey(f: NavFrameState, keys: BooleanArray, event: KeyEvent): Boolean {
    val down = event.action == KeyEvent.ACTION_DOWN
    val up = event.action == KeyEvent.ACTION_UP
    when (val key = keyToDpad(event.keyCode)) {
        Dpad.Back -> {
            if (down) {
                if (event.repeatCount > 0) return keys[BACK_DOWN]
                val handled = if (f.editing && f.onDismissEditing != null) { f.onDismissEditing.invoke(); true } else f.onBack()
                keys[BACK_DOWN] = handled
                return handled
            }
            val handled = keys[BACK_DOWN]
            if (up) keys[BACK_DOWN] = false
            return handled
        }
        Dpad.Ok -> {
            if (down) {
                if (event.repeatCount == 0) {
                    keys[OK_DOWN] = true
                    keys[LONG_FIRED] = false
                } else if (keys[OK_DOWN] && !keys[LONG_FIRED] && !f.overlayOpen && f.onLongPress != null) {
                    keys[LONG_FIRED] = true
                    f.onLongPress.invoke()
                }
                return true
            }
            if (up) {
                val fire = keys[OK_DOWN] && !keys[LONG_FIRED]
                keys[OK_DOWN] = false
                if (fire) {
                    if (!f.overlayOpen && f.nav.pane == NavPane.Mini && f.onMini != null) f.onMini.invoke() else f.onSelect()
                }
            }
            return true
        }
        null -> {}
        else -> {
            if (!down) return true
            if (f.blocked()) return true
            if (f.onDpad?.invoke(key) == true) return true
            if (f.overlayOpen) return true
            val next = reduce(f.nav, key, f.layout)
            if (next != f.nav) f.onNav(next)
            return true
        }
    }
    if (!down) return false
    when (event.keyCode) {
        KeyEvent.KEYCODE_MENU -> f.onMenu?.let { it(); return true }
        KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST -> f.onVoice?.let { it(); return true }
        KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MOVE_HOME -> f.onHome?.let { it(); return true }
        KeyEvent.KEYCODE_DEL -> f.onTextKey?.let { it("<DEL>"); return true }
    }
    val ch = event.unicodeChar
    if (f.onTextKey != null && ch != 0 && !Character.isISOControl(ch)) {
        f.onTextKey.invoke(String(Character.toChars(ch)))
        return true
    }
    return false
}
