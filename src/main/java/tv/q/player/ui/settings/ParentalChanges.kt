/*
 * PIN needed only when enabled and protection is being reduced.
 */
package tv.q.player.ui.settings

object ParentalChanges {
    fun requiresPin(pinOn: Boolean, reducingProtection: Boolean): Boolean = pinOn && reducingProtection
}
