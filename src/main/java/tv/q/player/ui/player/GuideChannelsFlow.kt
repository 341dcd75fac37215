/*
 * Supplies guide channels for s: live channels without an origin, otherwise guideScopeChannels,
 * restarted on every library scope change.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.transformLatest
import tv.q.player.ui.guide.PersonalGuideOrigin

@kotlinx.coroutines.ExperimentalCoroutinesApi
internal fun PlayerViewModel.guideChannels(selection: Pair<String, PersonalGuideOrigin?>) = run {
    val (s, origin) = selection
    if (origin == null) {
        repo.observeLiveChannels(s)
    } else {
        repo.libraryScope.transformLatest { scope ->
            GuideOriginFlatMap(origin, this@guideChannels).transform(this, scope)
        }
    }
}
