/*
 * Holds the channels of one category id, starting empty with ready false. The picker's flow is
 * built by combining a channel source with multiContext through multiPickerCombine(s), with
 * multiPickerOnStart(s) running first on collection. Without an origin, the live channels for s
 * are used. With an origin, multiPickerScopeChannels restarts on every library scope change.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import tv.q.player.data.model.Channel
import tv.q.player.ui.guide.PersonalGuideOrigin

data class MultiPickerChannels(
    val categoryId: String,
    val channels: List<Channel> = emptyList(),
    val ready: Boolean = false,
)

@kotlinx.coroutines.ExperimentalCoroutinesApi
internal fun PlayerViewModel.multiPickerChannels(selection: Pair<String, PersonalGuideOrigin?>) = run {
    val (s, origin) = selection
    kotlinx.coroutines.flow
        .combine(
            if (origin == null) {
                repo.observeLiveChannels(s)
            } else {
                repo.libraryScope.transformLatest { scope ->
                    PersonalGuideChannelsFlow(origin, this@multiPickerChannels)(this, scope)
                }
            },
            multiContext,
        ) { channels, ctx -> MultiPickerChannelsMapper(channels, ctx, s) }
        .onStart { MultiPickerChannelsEmitter(this, s) }
}
