/*
 * Turns an ids-and-flag pair into one catalog query for home VOD entities and relays every
 * snapshot that query emits to this collector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.q.player.data.local.VodEntity
import tv.q.player.data.model.Playlist

/**
 * Emits the limited indexed slice when [HomeVodQuery.useIndexedSlice] allows it,
 * otherwise the visible-home query with the excluded category ids bound.
 */
internal suspend fun FlowCollector<List<VodEntity>>.emitHomeVodFor(
    repo: QRepository,
    filteredIds: Pair<List<String>, Boolean>,
    pl: Playlist,
    kind: String,
    limit: Int,
) {
    // The first element is the list of excluded category ids and the second is the hide-all flag.
    val (visibleIds, hideAllVisible) = filteredIds
    // emitAll keeps collecting the chosen flow, so later catalog changes keep reaching this
    // collector.
    emitAll(
        if (HomeVodQuery.useIndexedSlice(hideAllVisible, visibleIds)) {
            // The limited slice ignores the ids, so it is used only when useIndexedSlice says none
            // need excluding.
            repo.catalog.observeVodLimited(pl.id, kind, limit)
        } else {
            repo.catalog.observeVisibleHomeVod(
                pl.id,
                kind,
                HomeVodQuery.bindExcluded(visibleIds),
                hideAllVisible,
                limit,
            )
        },
    )
}
