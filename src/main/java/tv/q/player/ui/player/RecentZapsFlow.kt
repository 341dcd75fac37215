/*
 * Uses the global recent zaps without an origin, otherwise the origin's scope-gated guide
 * channels.
 */
package tv.q.player.ui.player

import tv.q.player.ui.guide.PersonalGuideOrigin

@kotlinx.coroutines.ExperimentalCoroutinesApi
internal fun PlayerViewModel.recentZapsFlow(origin: PersonalGuideOrigin?) =
    if (origin == null) {
        repo.recentZaps
    } else {
        recentZapsGuideChannels(origin)
    }
