/*
 * Follows the library scope and, for each scope, emits the origin category's personal guide
 * channels when PersonalGuidePolicy.owns accepts the pair, otherwise a single empty list.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.guide.PersonalGuidePolicy

@kotlinx.coroutines.ExperimentalCoroutinesApi
internal fun PlayerViewModel.recentZapsGuideChannels(origin: PersonalGuideOrigin) =
    repo.libraryScope.transformLatest { scope ->
        emitAll(
            if (PersonalGuidePolicy.owns(origin, scope)) {
                // transformLatest cancels this collection as soon as a new scope arrives.
                repo.observePersonalGuideChannels(origin.categoryId)
            } else {
                kotlinx.coroutines.flow.flowOf(emptyList())
            },
        )
    }
