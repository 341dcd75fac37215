/*
 * Semantics block for a toolbar button, applied through a semantics modifier, that reports the
 * button's label and, when needed, a disabled state.
 */
package tv.q.player.ui.player

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled

// Toolbar button semantics: label, and disabled when the tool is not enabled.
internal class PlayerScreenToolSemantics(
    private val toolLabel: String,
    private val toolEnabled: Boolean,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = toolLabel
        // Only the disabled case sets a property, so an enabled tool carries no disabled flag and
        // is reported as actionable.
        if (!toolEnabled) semantics.disabled()
    }
}
