/*
 * Maps a library scope to the channel flow for one personal guide origin. Every channel list from
 * that flow is forwarded into the collector.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Channel
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.guide.PersonalGuidePolicy

internal class GuideOriginFlatMap(
    private val origin: PersonalGuideOrigin,
    private val viewModel: PlayerViewModel,
) {
    suspend fun transform(
        collector: FlowCollector<List<Channel>>,
        scope: LibraryScope,
    ) {
        collector.emitAll(
            if (PersonalGuidePolicy.owns(origin, scope)) {
                viewModel.repo.observePersonalGuideChannels(origin.categoryId)
            } else {
                flowOf(emptyList())
            },
        )
    }
}
