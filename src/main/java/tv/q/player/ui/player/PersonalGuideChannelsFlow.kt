/*
 * Chooses which channel flow the picker forwards for a personal guide. It forwards the
 * repository's guide channels for the origin's category while PersonalGuidePolicy.owns holds for
 * the given scope, and otherwise a single empty list.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.emitAll

import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Channel
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.guide.PersonalGuidePolicy

/** The multi-stream picker's scoped personal-guide channel flow. The
 *  scope-owner gate is EVALUATED (not transported) so a guide whose scope has
 *  already moved off its origin gets an empty list instead of the old
 *  category's channels. */
class PersonalGuideChannelsFlow(
    private val origin: PersonalGuideOrigin,
    private val model: PlayerViewModel
) {
    /**
     * The ownership check runs once per call, and emitAll then forwards the chosen flow until it
     * completes, so a later change of scope needs a new call.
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
