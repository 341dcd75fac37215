package tv.q.player.ui.home

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.nativeKeyEvent
import tv.q.player.ui.nav.keyToDpad

/** Lets HomeBack decide whether a repeated key event is consumed. */
private val HomeKeyRepeatFilter: (KeyEvent) -> Boolean = { keyEvent ->
    val n = keyEvent.nativeKeyEvent
    HomeBack.consumesRepeat(
        keyToDpad(n.keyCode),
        n.repeatCount,
        keyEvent.type == KeyEventType.KeyDown,
    )
}
