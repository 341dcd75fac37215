/*
 * Holds the main ExoPlayer and a list of extra players for multi-view, and decides what the
 * multi-view pickers may offer. Picker content goes through MultiView checks that depend on the
 * current multiContext. The suspending loaders therefore check that context again after each
 * repository call and return empty results if it has changed. When a personal-guide origin is set,
 * it is stamped onto play arguments and limits which guide channels are returned. Play requests
 * run as a tracked job: awaitEntryTool joins that job and then polls the player until it is ready.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withTimeoutOrNull
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.repo.QRepository
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.guide.PersonalGuidePolicy
import tv.q.player.ui.nav.PlayArgs

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * awaitEntryTool compares this with the caller's args, so a different value means the awaited
     * request is no longer current.
     */
    private var current: PlayArgs? = null
    /**
     * Only rememberLibraryReturn sets this, and only to live arguments.
     */
    private var libraryReturn: PlayArgs? = null
    private var playRequestJob: Job? = null
    private val repo: QRepository
    private val session: PlaybackSession
    private val personalOrigin: MutableStateFlow<PersonalGuideOrigin?>
    val player: ExoPlayer
    var extraPlayers: List<ExoPlayer>
        private set
    val multiChannels: StateFlow<List<Channel>>
    val multiPanes: StateFlow<List<MultiPaneMedia>>
    val multiOrder: StateFlow<List<Int>>
    val multiResize: StateFlow<Map<Int, Int>>
    val multiErrors: StateFlow<Map<Int, String>>
    private val multiContext: StateFlow<MultiContext?>
    val multiPlaylistId: StateFlow<String>
    val multiPinOn: StateFlow<Boolean>
    private val allMultiVodCategories: StateFlow<List<Category>?>
    val multiVodCategories: StateFlow<List<Category>>
    val multiCategory: MutableStateFlow<String>
    val multiPickerChannels: StateFlow<MultiPickerChannels>
    private val _ui: MutableStateFlow<PlayerUi>
    val ui: StateFlow<PlayerUi>
    val vodPromptEnabled: StateFlow<Boolean>
    val vodSuggestion: StateFlow<LiveVodSuggestion>
    val lineCount: StateFlow<Int>
    val playerClockMode: StateFlow<PlayerClockMode>
    private var channels: List<Channel>
}
