/*
 * Queries progress in chunks of at most 400 ids and concatenates the results in chunk order; 900
 * ids give queries of 400, 400 and 100.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.ContinueItem

/** Progress for a batch of ids (model). */
internal suspend fun QRepository.progressFor(ids: List<String>): List<ContinueItem> {
    if (ids.isEmpty()) return emptyList()
    // One `IN(...)` query per chunk of 400 ids.
    return ids.chunked(400)
        .flatMap { chunk -> library.progressForIds(chunk) }
        .map { it.toModel() }
}
