/*
 * The label reads Show while hidden and Hide otherwise; nextHidden flips the state.
 */
package tv.q.player.ui.components

object PasswordReveal {
    const val canFocus = true
    fun label(hidden: Boolean) = if (hidden) "Show" else "Hide"
    fun nextHidden(hidden: Boolean) = !hidden
}
