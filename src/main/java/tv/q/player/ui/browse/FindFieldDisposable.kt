/*
 * Disposal result for the find field's effect: it closes the IME of the stored editor, if there is
 * one.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class FindFieldDisposable(
    private val editor: MutableState<FindEditText?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Close any IME the field left open.
        editor.value?.closeIme()
    }
}
