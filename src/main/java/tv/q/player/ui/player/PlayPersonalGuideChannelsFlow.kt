/*
 * Picks the channel flow for the play path's personal guide. It uses the repository's guide
 * channels for the origin's category while PersonalGuidePolicy.owns holds for the scope, and
 * otherwise one empty list.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.emitAll

import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Channel
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.guide.PersonalGuidePolicy

/** The play path's scoped personal-guide channel flow, see
 *  PersonalGuideChannelsFlow: the scope-owner gate is evaluated, not
 *  transported, so a moved scope gets an empty list. */
class PlayPersonalGuideChannelsFlow(
    private val origin: PersonalGuideOrigin,
    private val model: PlayerViewModel
) {
    /**
     * The owns check is made once per call, and emitAll then forwards the chosen flow until it
     * ends.
     */
    suspend operator fun invoke(
        collector: kotlinx.coroutines.flow.FlowCollector<List<Channel>>,
        scope: LibraryScope,
    ) =
        collector.emitAll(
            if (PersonalGuidePolicy.owns(origin, scope)) model.repo.observePersonalGuideChannels(origin.categoryId)
            else kotlinx.coroutines.flow.flowOf(emptyList()),
        )
}
