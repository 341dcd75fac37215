/*
 * Applies hide, lock and preference changes to VOD categories only while the scope they were
 * started for still matches the active playlist, profile and UI. Each write is checked for
 * validity before, during and after, and the stored value is read back, so a scope that changes
 * mid-call yields false.
 */
package tv.q.player.ui.vod

import kotlinx.coroutines.flow.first
import tv.q.player.data.model.Category
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

class VodFilterActions(val repo: QRepository,
    private val settings: SettingsStore, private val currentUi: (VodCategoryFilters.Scope) -> Boolean = { true }) {
  suspend fun current(kind: String): VodCategoryFilters.Scope? {
    val scope = repo.libraryScope.first()
    val playlist = repo.activePlaylist.first()?.id ?: return null
    // A library scope for another playlist than the active one gives no scope.
    if (playlist != scope.playlistId) return null
    return VodCategoryFilters.Scope(playlist, scope.profileId, kind)
  }

  suspend fun valid(scope: VodCategoryFilters.Scope) = VodCategoryFilters.same(
      scope, current(scope.kind)) && settings.activeProfileId.first() == scope.profile &&
      currentUi(scope)

  suspend fun apply(scope: VodCategoryFilters.Scope, category: Category, action: String): Boolean {
    if (!valid(scope)) return false
    // The target is resolved against the playlist's current categories; an unresolvable id returns
    // false.
    val target = VodCategoryFilters.target(scope,
        category.id, repo.observePlaylistCategories(scope.playlist).first()) ?: return false
    if (!valid(scope)) return false
    // Re-checked by the repository right before the change is committed.
    val changed: suspend () -> Boolean = {
      if (!valid(scope)) false
      else if (VodCategoryFilters.target(scope,
          target.id, repo.observePlaylistCategories(scope.playlist).first()) == null) false
      else valid(scope)
    }
    // Only "hide" and "lock" are handled; any other action returns false without writing.
    val updated = when (action) {
        "hide" -> repo.setCategoryVisible(scope.playlist, target.id, false, changed)
        "lock" -> repo.setCategoryLocked(scope.playlist, target.id, true, changed)
        else -> return false
      }
    if (!updated) return false
    // Success needs the id to appear in the stored hidden or locked set, not just a true result
    // from the repository.
    val persisted = if (action == "hide") target.id in repo.hiddenCategoryIds.first()
      else target.id in settings.lockedCategoryIds.first()
    if (!persisted) return false
    return valid(scope)
  }

  suspend fun preference(scope: VodCategoryFilters.Scope, field: String, value: String): Boolean {
    if (!valid(scope)) return false
    if (!settings.setVodCategoryPreference(scope.key(), field, value, scope.profile)) return false
    if (settings.vodCategoryPreference(scope.key(), field).first() != value) return false
    return valid(scope)
  }

  suspend fun used(scope: VodCategoryFilters.Scope, id: String) {
    if (!VodCategoryFilters.actual(id)) return
    if (!valid(scope)) return
    val raw = settings.vodCategoryPreference(scope.key(), "used").first()
    val ids = VodCategoryFilters.decode(raw) + id
    // Appending to 1000 stored ids drops the oldest; the result of preference is ignored.
    preference(scope, "used", VodCategoryFilters.encode(ids.takeLast(1000)))
  }
}
