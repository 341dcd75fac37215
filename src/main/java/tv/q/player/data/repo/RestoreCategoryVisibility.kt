/*
 * Writes restored category visibility into stored preferences, merging each entry with its
 * existing row.
 */
package tv.q.player.data.repo

suspend fun QRepository.restoreCategoryVisibility(
  visible: Map<String, Boolean>,
  valid: Set<String>
) {
  val byId = prefs.allPrefs().associateBy { it.categoryId }
  val now = System.currentTimeMillis()
  // Ids outside valid are dropped; each kept entry gets its stored row or null, the inverted flag
  // and one shared timestamp.
  val updated = visible.filterKeys(valid::contains).map { (id, value) ->
    CategoryAccess.visibility(byId[id], id, !value, now)
  }
  if (updated.isNotEmpty()) {
    prefs.upsertPrefs(updated)
  }
}
