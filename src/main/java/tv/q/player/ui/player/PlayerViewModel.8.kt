/*
 * Runs Multi-View next to the main playback session. startMulti checks the current pane's media
 * against the playlist's hidden categories and PIN rules, and clamps the screen count to the
 * available lines. It then reuses or builds muted auxiliary ExoPlayers and publishes pane media,
 * order, resize and error state through StateFlows keyed by pane index. Each auxiliary player owns
 * a StreamRecovery and may own a ProgressBinding, held in maps keyed by the player, and these must
 * be closed and removed before the player is released. selectMultiPane routes audio to one pane,
 * and ensureAux starts a two-screen view on demand.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.LineBudget
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.PlaybackSession
import tv.q.player.player.StreamRecovery
import tv.q.player.player.VodRecoveryRules

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    val session = PlaybackSession(application)

    // Index of the pane whose audio is heard: pane 0 is the [session] player, the other
    // panes are auxiliary players that stay muted while unselected.
    var multiAudioPane: Int = 0
        private set
    // Bumped each time the set of auxiliary players is replaced.
    private var multiGeneration = 0L

    var extraPlayers: List<ExoPlayer> = emptyList()
        private set

    /**
     * Follows the current channel's playlist and switches to that playlist's movie categories, or
     * null with no channel. With WhileSubscribed the value stays null until something collects
     * this flow, and while it is null startMulti rejects VOD media.
     */
    private val allMultiVodCategories: StateFlow<List<Category>?> =
        session.state.map { it.channel?.playlistId }.distinctUntilChanged()
            .flatMapLatest { playlistId -> playlistId?.let(repo::movieCategories) ?: flowOf(null) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * These flows are indexed by pane: index 0 is the session player's pane and index i is shown
     * by extraPlayers[i - 1].
     */
    private val _multiChannels = MutableStateFlow<List<Channel?>>(emptyList())
    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia?>>(emptyList())
    private val _multiOrder = MutableStateFlow<List<Int>>(emptyList())
    private val _multiResize = MutableStateFlow<Map<Int, Int>>(emptyMap())
    private val _multiErrors = MutableStateFlow<Map<Int, String>>(emptyMap())
}
