/*
 * One settings row: id and title, plus optional subtitle and trailing text.
 */
package tv.q.player.ui.settings

data class SettingsRow(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val trailing: String = "",
)
