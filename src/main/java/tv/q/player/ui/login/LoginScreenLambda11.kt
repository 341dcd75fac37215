/*
 * Wraps a coroutine scope, a set of Compose states, a view model, a view and a success callback
 * into a no-argument function object. This lets the whole login action be handed anywhere a () ->
 * Any is expected and run later.
 */
package tv.q.player.ui.login

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import tv.q.player.ui.settings.SettingsViewModel

class LoginScreenLambda11(
    private val scope: CoroutineScope,
    private val emailState: MutableState<*>,
    private val passwordState: MutableState<*>,
    private val email: String,
    private val viewModel: SettingsViewModel,
    private val busyState: MutableState<*>,
    private val errorState: MutableState<*>,
    private val codeState: MutableState<*>,
    private val loadingState: MutableState<*>,
    private val messageState: MutableState<*>,
    private val flagState: MutableState<*>,
    private val focusState: MutableState<*>,
    private val view: View,
    private val onSuccess: () -> Unit,
) : Function0<Any> {
    override fun invoke(): Any {
        // Each call passes every captured value to loginScreenAction in constructor order and
        // returns its result unchanged. Nothing is cached, so every invocation runs the action
        // again.
        return loginScreenAction(
            this.scope, this.emailState, this.passwordState, this.email, this.viewModel,
            this.busyState, this.errorState, this.codeState, this.loadingState, this.messageState,
            this.flagState, this.focusState, this.view, this.onSuccess
        )
    }
}
