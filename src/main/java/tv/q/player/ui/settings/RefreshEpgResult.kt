/*
 * Runs the repository's EPG refresh and returns its Result unchanged.
 */
package tv.q.player.ui.settings

internal suspend fun refreshEpgResult(model: SettingsViewModel): Result<Unit> =
    model.repo.refreshEpg(null)
