/*
 * Collects preview updates and, while the session is recovering, clears the previews held in the
 * UI state.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.player.PreviewUi

internal class PreviewCollector(private val viewModel: PlayerViewModel) : FlowCollector<PreviewUi> {
    override suspend fun emit(ui: PreviewUi) {
        if (viewModel.session.isRecovering()) {
            viewModel._ui.value = viewModel._ui.value.copy(previews = null)
        }
    }
}
