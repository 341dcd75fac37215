/*
 * Turns the selected and highlighted flags into one of four tab states.
 */
package tv.q.player.ui.components

internal enum class HubTabState {
    Resting,
    Current,
    FocusedOther,
    FocusedCurrent
    ;

    companion object {
        /**
         * Highlighted takes precedence over selected unless both are set.
         */
        fun of(selected: Boolean, highlighted: Boolean): HubTabState = when {
            selected && highlighted -> FocusedCurrent
            highlighted -> FocusedOther
            selected -> Current
            else -> Resting
        }
    }
}
