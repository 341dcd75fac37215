package tv.q.player.ui.home

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import tv.q.player.ui.nav.keyToDpad

/** Lets HomeBack decide whether a repeated key event is consumed. */
internal val HomeKeyRepeatFilter: (KeyEvent) -> Boolean = { keyEvent ->
    val n = keyEvent.nativeKeyEvent
    val key = keyToDpad(n.keyCode)
    key != null && HomeBack.consumesRepeat(
        key,
        n.repeatCount,
        keyEvent.type == KeyEventType.KeyDown,
    )
}
