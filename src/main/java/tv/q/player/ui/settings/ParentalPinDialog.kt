/*
 * Shows a platform AlertDialog with a numeric password field from inside Compose and checks the
 * entry against the settings store. The dialog is built and shown inside a DisposableEffect keyed
 * on store, so it is rebuilt only when the store changes. Callbacks are read through
 * rememberUpdatedState so the long-lived listeners always call the latest lambdas. Verification
 * runs in the composition's coroutine scope: a match clears the field, dismisses the dialog and
 * calls onVerified, while a mismatch clears the field and shows an error.
 */
package tv.q.player.ui.settings

import android.app.AlertDialog
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.q.player.data.prefs.SettingsStore

/** Numeric gate for weakening a device protection already enabled by the user. */
@Composable
fun ParentalPinDialog(
    onVerified: () -> Unit,
    onCancel: () -> Unit,
    store: SettingsStore = koinInject(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val verified = rememberUpdatedState(onVerified)
    val cancelled = rememberUpdatedState(onCancel)

    DisposableEffect(store) {
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
            hint = "Current parental PIN"
            isSingleLine = true
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle("Parental protection")
            .setMessage("Enter the current PIN to change this protection.")
            .setView(input)
            .setPositiveButton("Confirm", null)
            .setNegativeButton("Cancel") { _, _ -> cancelled.value() }
            .setOnCancelListener { cancelled.value() }
            .create()
        // Guards against overlapping checks when both Confirm and the keyboard's Done fire. It is
        // reset in finally, so a throwing verifyPin still allows a retry.
        var checking = false

        fun check() {
            if (checking) return
            checking = true
            scope.launch {
                try {
                    if (store.verifyPin(input.text.toString())) {
                        input.text.clear()
                        dialog.dismiss()
                        // dismiss does not fire the cancel listener, so only onVerified runs here.
                        verified.value()
                    } else {
                        input.text.clear()
                        input.error = "Incorrect PIN"
                        input.requestFocus()
                    }
                } finally {
                    checking = false
                }
            }
        }

        dialog.setOnShowListener {
            // Replacing the click listener after show stops the default auto-dismiss, which keeps
            // the dialog open after a wrong PIN.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { check() }
            input.requestFocus()
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true consumes the Done action.
                check()
                true
            } else {
                false
            }
        }
        dialog.show()
        // Clear the entered PIN and close the dialog when leaving composition.
        onDispose {
            input.text.clear()
            // Dismissing here does not invoke onCancel.
            dialog.dismiss()
        }
    }
}
