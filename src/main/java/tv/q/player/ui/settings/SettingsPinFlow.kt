/*
 * Chooses the PIN action: start editing when idle, otherwise save 4 to 6 digits or reject.
 */
package tv.q.player.ui.settings

internal object SettingsPinFlow {
    fun action(editing: Boolean, pin: String): SettingsPinAction = when {
        !editing -> SettingsPinAction.Edit
        pin.length in 4..6 && pin.all(Char::isDigit) -> SettingsPinAction.Save
        else -> SettingsPinAction.Invalid
    }
}
