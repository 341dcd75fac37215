/*
 * Emits the scope's live TV categories in the scope's own order. The list is recomputed whenever
 * the catalog rows, the hidden ids or the parental flag change, and an empty playlist id yields a
 * single empty list.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Category

/**
 * Lietotāja kopas TV kategorijas tās secībā, bez slēptajām un, ja ieslēgta vecāku
 * kontrole, bez pieaugušo kategorijām.
 */
internal suspend fun FlowCollector<List<Category>>.emitPersonalCategories(
    repo: QRepository,
    scope: LibraryScope,
) {
    val flow: Flow<List<Category>> = if (scope.playlistId.isEmpty()) flowOf(emptyList()) else combine(
        repo.catalog.observeCategories(scope.playlistId),
        repo.hiddenCategoryIds,
        repo.settings.parentalEnabled,
    ) { rows, hidden, pin ->
        val byId = rows.asSequence()
            .filter { it.playlistId == scope.playlistId && LibraryPolicy.realCategory(it.id) }
            .filter { it.kind == "LIVE" && it.id !in hidden && (!pin || !looksAdult(it.name, null)) }
            .associateBy { it.id }
        // The order comes from tvCategoryIds with duplicates removed, and ids missing from byId
        // are skipped: [3,1,3,9] with rows 1 and 3 gives [3,1].
        scope.tvCategoryIds.distinct().mapNotNull { id -> byId[id]?.toModel() }
    }
    emitAll(flow)
}
