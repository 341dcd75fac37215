/*
 * Turns a play request into playback on the shared PlaybackSession and mirrors the result in the
 * _ui state flow. play first cancels the previous request and clears the transport episodes, then
 * records a personal-guide origin when the request came from that guide. With an origin, a second
 * job refetches and sorts the guide's channels each time the library scope changes, and copies
 * them into the session and the UI state. A request job then checks that the channel is still
 * listed and that access is allowed, waits for the foreground and calls playAllowed.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.nav.PlayArgs

@OptIn(ExperimentalCoroutinesApi::class)
class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: QRepository = (app as AppContainer).repository
    private val session: PlaybackSession = (app as AppContainer).playbackSession
    private var channels: List<Channel> = emptyList()
    private var transportEpisodes: List<Episode> = emptyList()
    private var transportEpisodeOwner: String? = null
    private val personalOrigin = MutableStateFlow<PersonalGuideOrigin?>(null)
    private var personalChannelsJob: Job? = null
    private val _ui = MutableStateFlow(PlayerUi())
    private var playRequestJob: Job? = null

    // ---------------------------------------------------------------------
    // Playback control surface
    // ---------------------------------------------------------------------

    fun play(args: PlayArgs) {
        // Cancelling first stops an older request that is still waiting from starting playback
        // after this newer one.
        playRequestJob?.cancel()
        transportEpisodes = emptyList()
        transportEpisodeOwner = null
        // The origin is set only when the source is "personalGuide". Any other source clears it,
        // so the collector below ignores late channel lists.
        personalOrigin.value = args.takeIf { it.source == "personalGuide" }?.let {
            PersonalGuideOrigin(it.personalPlaylist, it.personalProfile, it.personalCategory)
        }
        personalChannelsJob?.cancel()
        personalOrigin.value?.let { origin ->
            channels = emptyList()
            _ui.value = _ui.value.copy(channels = emptyList())
            personalChannelsJob = viewModelScope.launch {
                // Personal guide channels follow the current library scope.
                repo.libraryScope.flatMapLatest { scope -> flow {
                    // When there is no scope or no playlist id, the flow ends without emitting,
                    // and the current channels stay as they are.
                    val next = repo.guidePersonalChannels(
                        playlistId = scope?.playlistId ?: return@flow,
                        profileId = scope.profileId,
                        category = origin.category,
                    )
                    // Channels sort by playbackRank in ascending order, and a null rank counts as
                    // Int.MAX_VALUE, so it sorts last. Ties sort by name, ignoring case. For
                    // example, ranks 2, null and 1 give 1, 2, null. The explicit comparison avoids
                    // the overflow that subtracting MAX_VALUE would cause.
                    emit(next.sortedWith { left, right ->
                        val leftRank = left.playbackRank ?: Int.MAX_VALUE
                        val rightRank = right.playbackRank ?: Int.MAX_VALUE
                        val rank = if (leftRank == rightRank) 0
                            else if (leftRank < rightRank) -1 else 1
                        if (rank != 0) rank else left.name.compareTo(right.name, ignoreCase = true)
                    })
                } }.collect { channels ->
                    this@PlayerViewModel.channels = channels
                    val currentOrigin = personalOrigin.value ?: return@collect
                    val current = _ui.value
                    val currentId = current.items.getOrNull(current.index)?.id
                    // This keeps the same channel selected by its id. For example, if that channel
                    // moves from index 0 to index 3, the new index is 3. If it is gone, the old
                    // index is reused.
                    val currentIndex = currentId?.let { id ->
                        channels.indexOfFirst { it.id == id }.takeIf { it >= 0 }
                    } ?: current.index
                    val items = itemsFrom(channels, currentOrigin.playlistId, currentOrigin.profileId, listOf(currentOrigin.category))
                    // The session is reset only when the list size or the selected id changes.
                    // Otherwise only the UI copy is updated.
                    val changed = current.items.size != items.size
                        || current.items.getOrNull(current.index)?.id != items.getOrNull(currentIndex)?.id
                    if (changed) {
                        // The playing state is read before setItems, and the session is stopped
                        // only if nothing was playing before.
                        val keepTransport = session.playing.value
                        session.setItems(items, currentIndex)
                        if (!keepTransport) session.stop()
                    }
                    _ui.value = _ui.value.copy(items = items, index = currentIndex, channels = channels)
                }
            }
        }
        // The generation is read when the request arrives, before the coroutine starts. It is then
        // passed to awaitForeground and playAllowed.
        val generation = session.workGeneration
        playRequestJob = viewModelScope.launch {
            // From the personal guide, stop unless the requested channel is still listed.
            if (personalOrigin.value != null) {
                val current = personalChannels()
                // The request's own id is the fallback when it names no channel.
                val id = args.channelId ?: args.id
                if (current.none { it.id == id }) return@launch
            }
            // Requests that skip the catalog lock are not checked against the access policy.
            if (!SavedPlayback.skipsCatalogLock(args.source, args.url)) {
                if (!repo.playbackAllowed(args.id, args.kind, args.channelId)) {
                    // The request ends here and leaves only this message in the UI state.
                    _ui.value = _ui.value.copy(message = "This item is hidden or parentally locked")
                    return@launch
                }
            }
            if (!session.awaitForeground(generation)) return@launch
            playAllowed(args, generation)
        }
    }
}
