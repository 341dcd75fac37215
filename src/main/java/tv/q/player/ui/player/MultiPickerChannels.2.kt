/*
 * Builds the multi-picker's flow by combining a channel source with multiContext through
 * multiPickerCombine(s), with multiPickerOnStart(s) running first on collection. Without an
 * origin, the live channels for s are used. With an origin, multiPickerScopeChannels restarts on
 * every library scope change.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import tv.q.player.ui.guide.PersonalGuideOrigin

@kotlinx.coroutines.ExperimentalCoroutinesApi
internal fun PlayerViewModel.multiPickerChannels(selection: Pair<String, PersonalGuideOrigin?>) = run {
    val (s, origin) = selection
    kotlinx.coroutines.flow
        .combine(
            if (origin == null) {
                repo.observeLiveChannels(s)
            } else {
                repo.libraryScope.transformLatest { scope ->
                    multiPickerScopeChannels(origin, scope)
                }
            },
            multiContext,
            multiPickerCombine(s),
        ).onStart(multiPickerOnStart(s))
}
