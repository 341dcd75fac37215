/*
 * Builds the storage menu: drive entries come first, then Refresh, then the device-settings item
 * only when it is available.
 */
package tv.q.player.ui.settings

import tv.q.player.player.RecordDrive
import tv.q.player.ui.menu.TvMenuItem

object RecordingStorageMenu {
    const val Refresh = "storage:refresh"
    const val DeviceSettings = "storage:settings"

    fun items(drives: List<RecordDrive>, deviceSettingsAvailable: Boolean): List<TvMenuItem> = buildList {
        addAll(SettingsChoices.driveMenu(drives))
        add(TvMenuItem(Refresh, "Refresh drives"))
        if (deviceSettingsAvailable) add(TvMenuItem(DeviceSettings, "Device storage settings"))
    }

    /** Returns the index of the currently saved path within [drives], or 0 if it is missing. */
    fun selectedIndex(drives: List<RecordDrive>, savedPath: String): Int =
        drives.indexOfFirst { it.path == savedPath }.coerceAtLeast(0)
}
