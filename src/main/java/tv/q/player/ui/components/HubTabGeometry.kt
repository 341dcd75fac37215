/*
 * Sizing rules for a hub tab's label and focus indicator.
 */
package tv.q.player.ui.components

object HubTabGeometry {
    const val IndicatorSlotDp = 3

    /** Label height: the larger of the medium and semibold measurements. */
    fun labelHeight(medium: Int, semibold: Int): Int = maxOf(medium, semibold)

    /**
     * A focused tab fills the whole 3-unit IndicatorSlotDp, while an unfocused one uses 2.
     */
    fun indicatorHeight(focused: Boolean): Int = if (focused) 3 else 2
}
