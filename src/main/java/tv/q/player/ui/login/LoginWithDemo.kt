/*
 * Runs the demo sign-in as a suspend step, with the busy flag raised around it.
 */
package tv.q.player.ui.login

import android.view.View
import androidx.compose.runtime.MutableState
import tv.q.player.ui.browse.hideImeOnView
import tv.q.player.ui.settings.SettingsViewModel

internal suspend fun loginWithDemo(
    model: SettingsViewModel,
    busy: MutableState<Boolean>,
    view: View,
    onSuccess: () -> Unit,
) {
    setBusy(busy, true)
    if (model.useDemo()) {
        // Success handling runs only when useDemo returns true; busy is cleared in both cases.
        finishOk(view, onSuccess)
    }
    setBusy(busy, false)
}

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** Hides the keyboard before leaving, as LoginScreen does on success. */
private fun finishOk(view: View, onSuccess: () -> Unit) {
    hideImeOnView(view)
    onSuccess()
}
