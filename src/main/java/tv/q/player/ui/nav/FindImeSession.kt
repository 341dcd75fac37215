/*
 * Holds one find field's keyboard state: a hide callback, a Compose-observable editor-active flag
 * and a dismissal guard.
 */
package tv.q.player.ui.nav

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Per-field soft-keyboard session state for a find field.
 */
internal class FindImeSession {
    var hide: (() -> Unit)? = null
    var editorActive by mutableStateOf(false)
    val dismissal = ImeKeys.DismissalGuard()
}

/** The find field's session a screen hands down; null where none is given. */
internal val LocalFindImeSession = compositionLocalOf<FindImeSession?> { null }
