/*
 * Outcomes a Settings PIN step can yield: edit, save, invalid.
 */
package tv.q.player.ui.settings

internal enum class SettingsPinAction { Edit, Save, Invalid }
