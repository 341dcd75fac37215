/*
 * Emits the home row of movies or series for a playlist, chosen by kind. Hidden category ids, the
 * parental setting and the category list are combined, and each distinct change restarts a catalog
 * query; items outside visible categories or refused by isAllowed are dropped before conversion to
 * models.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import tv.q.player.data.local.SeriesEntity
import tv.q.player.data.local.VodEntity
import tv.q.player.data.model.Playlist

class HomeVodTransform(
    private val kind: String,
    private val repo: QRepository,
    private val limit: Int,
) {
    suspend fun invoke(collector: FlowCollector<Any?>, p: Playlist?) {
        // The final map casts by kind, so a "SERIES" run must yield SeriesEntity rows and any
        // other kind VodEntity rows.
        val out: Flow<Any?> =
            if (p == null) flowOf(emptyList<Any>())
            else {
                // Categories start empty so that combine emits before the first category load.
                val categories = (if (kind == "SERIES") repo.seriesCategories else repo.movieCategories)
                    .onStart { emit(emptyList()) }
                combine(repo.hiddenCategoryIds, repo.settings.parentalEnabled, categories) { h, pg, c ->
                    Triple(h, pg, c)
                }.distinctUntilChanged()
                    .flatMapLatest {
                        kotlinx.coroutines.flow.flow<List<Any>> {
                            val hiddenIds = it.first
                            val adultPin = it.second
                            val categoriesIds = it.third.map { c -> c.id }
                            // Visible ids are the loaded category ids minus hidden ones:
                            // categories 1, 2, 3 with 2 hidden give {1, 3}.
                            val visibleIdSet = categoriesIds.filterNot { id -> hiddenIds.contains(id) }.toSet()
                            // With the parental setting on, categories whose names look adult are refused.
                            val adultIds = it.third.filter { c -> looksAdult(c.name, null) }.mapTo(HashSet()) { c -> c.id }
                            fun isAllowed(categoryId: String?, pinOn: Boolean) = !pinOn || categoryId !in adultIds
                            // With no categories loaded yet or all of them hidden, one empty list
                            // is emitted and no catalog query starts.
                            if (visibleIdSet.isEmpty()) {
                                emit(emptyList())
                                return@flow
                            }
                            // The kind's rows are read without a limit and cut after the filter,
                            // so rows dropped here leave room for visible ones.
                            when (kind) {
                                "MOVIE" -> {
                                    emitAll(
                                        repo.catalog.observeVodsLimited(p.id, Int.MAX_VALUE).map { list ->
                                            list.filter { m ->
                                                val cat = m.categoryId
                                                // Each item must be in a visible category and pass
                                                // isAllowed with the parental setting; a movie in
                                                // hidden category 2 is dropped.
                                                visibleIdSet.contains(cat) && isAllowed(cat, adultPin)
                                            }.take(limit.coerceAtLeast(0))
                                        },
                                    )
                                }
                                "SERIES" -> {
                                    emitAll(
                                        repo.catalog.observeSeriesLimited(p.id, Int.MAX_VALUE).map { list ->
                                            list.filter { s ->
                                                val cat = s.categoryId
                                                visibleIdSet.contains(cat) && isAllowed(cat, adultPin)
                                            }.take(limit.coerceAtLeast(0))
                                        },
                                    )
                                }
                                else -> {
                                    // An unknown kind emits one empty list, which passes through
                                    // the final map unchanged.
                                    emit(emptyList<Any>())
                                }
                            }
                        }
                    }
                    .map { list ->
                        if (kind == "SERIES") list.map { (it as SeriesEntity).toModel() }
                        else list.map { (it as VodEntity).toModel() }
                    }
            }
        collector.emitAll(out)
    }
}
