/*
 * Sets the settings status text from whether an EPG refresh Result succeeded.
 */
package tv.q.player.ui.settings

internal suspend fun refreshEpgStatus(model: SettingsViewModel, r: Result<Unit>) {
    model.status.value = if (r.isSuccess) "Guide updated" else "EPG failed"
}
