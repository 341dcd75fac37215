/*
 * Lists recording drives for the model's recordDir path; the cast throws unless that value is a
 * non-null String.
 */
package tv.q.player.ui.settings

import android.content.Context
import tv.q.player.player.RecordDrive
import tv.q.player.player.RecordPath

internal suspend fun refreshDrivesFound(app: Context, model: SettingsViewModel): List<RecordDrive> =
    RecordPath.drives(app, model.recordDir.value as String)
