/*
 * Draws a 44dp search row of a field box and a mic box, and routes every keyboard request through
 * the held FindEditText. The caller drives the keyboard through parameters: raising requestIme
 * opens it, and editing turning false closes it while the shared FindImeSession reports an active
 * editor.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.q.player.ui.nav.FindImeSession
import tv.q.player.ui.nav.LocalFindImeSession
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.LocalQ

/**
 * Compact search pill: a focusable text field box followed by a voice-mic box.
 */
@Composable
fun FindField(query: String, onQuery: (String) -> Unit, active: Boolean, placeholder: String = "Search this list", onClear: (() -> Unit)? = null, enabled: Boolean = true, modifier: Modifier = Modifier,
    editing: Boolean = false, onEditingChange: (Boolean) -> Unit = {}, micFocused: Boolean = false, requestIme: Int = 0, listening: Boolean = false, initialText: String = "") {
    val tokens = LocalQ.current
    val shape = RoundedCornerShape(22.dp)
    // The glyph pixel size follows the display density.
    val glyphPx = LocalDensity.current.run { 14.sp.toPx() }
    // Falls back to a local session when the nav layer provides none.
    val session = LocalFindImeSession.current ?: remember { FindImeSession() }
    // While this is null, openIme and the close step do nothing, and disposal resets it to null.
    var editor by remember { mutableStateOf<FindEditText?>(null) }
    // Keep a stable reference to the latest lambdas.
    val currentOnQuery by rememberUpdatedState(onQuery)
    val currentOnEditingChange by rememberUpdatedState(onEditingChange)
    // Clicks and requestIme both go through here, so they behave alike.
    fun openIme() {
        editor?.openIme()
    }
    // A positive request opens the keyboard, also once the editor becomes available.
    LaunchedEffect(requestIme, editor) { if (requestIme > 0) openIme() }
    // Drop the keyboard when edit mode turns off, but only while the editor is active.
    LaunchedEffect(editing) {
        // This also runs on first composition, so a field composed with editing false closes an
        // active editor's keyboard.
        if (!editing) {
            val text = editor
            if (text != null && session.editorActive) text.closeIme()
        }
    }
    // With a constant key, onDispose runs only when the field leaves composition.
    DisposableEffect(Unit) {
        onDispose { editor = null }
    }

    Row(modifier = modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        // With query "" and editing true, the field still draws as selected, and focus shows on
        // the field unless micFocused moves it to the mic.
        NavHighlightBox(selected = query.isNotBlank() || editing, focused = active && !micFocused, onClick = { openIme() },
            modifier = Modifier.weight(1f).fillMaxSize(),
            cornerRadius = 22.dp) { }
        Spacer(Modifier.width(8.dp))
        // When onClear is set, invoke returns a non-null Unit, so the elvis opens the keyboard
        // only when onClear is null; listening marks the mic focused even when inactive.
        NavHighlightBox(selected = listening, focused = (active && micFocused) || listening, onClick = { onClear?.invoke() ?: openIme() },
            cornerRadius = 22.dp) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center) {
                VoiceMicIcon(tokens.ice, listening)
            }
        }
    }
}
