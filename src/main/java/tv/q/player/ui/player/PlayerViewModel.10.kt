/*
 * Backs the player screen with two jobs: guide data and multi-pane playback. The guide category
 * list, channel list, programmes and now/next map are StateFlows built from repository queries.
 * All of them restart through flatMapLatest whenever guideCategory changes. Multi-pane state lives
 * in parallel lists indexed by pane. Pane 0 is routed to the primary player and the other panes to
 * extraPlayers. After every suspension, playMultiVod re-checks the generation, the pane identity
 * and the foreground state before it touches any player.
 */
package tv.q.player.ui.player

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.QRepository
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.PlaybackHttp
import tv.q.player.player.PlaybackSession
import tv.q.player.player.StreamRecovery
import tv.q.player.ui.guide.PersonalGuideOrigin

class PlayerViewModel(
    app: Application,
    internal val repo: QRepository,
    @SuppressLint("StaticFieldLeak") private val session: PlaybackSession,
) : AndroidViewModel(app) {

    internal val _ui = MutableStateFlow(PlayerUi())
    val recentZaps: StateFlow<List<Channel>> = recentRepo.recent
    private var queuedNext: Episode? = null
    private var primaryProgress: ProgressBinding? = null
    private var primaryMultiMedia: MultiPaneMedia? = null

    val guideCategory = MutableStateFlow(ALL)
    /**
     * Both queries use limit = 1, so only their groupCategories matter here, not the channels
     * themselves.
     */
    val guideCats = repo.categoryOptions.flatMapLatest { filter ->
        guideCategory.flatMapLatest { sel ->
            combine(
                repo.guideChannels(contentMode, sel, false, limit = 1, filter = filter),
                repo.guideChannels(contentMode, sel, true, limit = 1, filter = filter),
            ) { free, premium ->
                val m = LinkedHashMap<String, Category>()
                // Free entries go in first, so a key found in both lists keeps its free position
                // in the LinkedHashMap but takes the premium label.
                m.putAll(free.groupCategories); m.putAll(premium.groupCategories)
                // "All" always heads the list, and an empty map yields only that entry.
                if (m.isEmpty()) listOf(Category(ALL, "All"))
                else listOf(Category(ALL, "All")) + m.map { (k, v) -> Category(k, v) }
            }
        }
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, listOf(Category(ALL, "All")))

    private val personalOrigin = MutableStateFlow<PersonalGuideOrigin?>(null)
    val guidePinOn = adultPinOn
    /**
     * Pairing the filter with the pin state restarts the channel query when either one changes.
     */
    private val guideScopeFilter = combine(repo.categoryOptions, guidePinOn) { filter, pinOn -> filter to pinOn }

    private fun scopedGuideChannels(categoryId: String?, premium: Boolean): Flow<List<Channel>> {
        // The origin is read once, when the flow is built, so changing personalOrigin only takes
        // effect on the next guideCategory emission.
        val org = personalOrigin.value
        return if (org != null) {
            // This branch reads guidePinOn.value once instead of collecting it, so toggling the
            // pin does not re-query it.
            repo.playlistGuideChannels(
                org.playlistId, contentMode, categoryId, premium,
                includeAdult = !guidePinOn.value,
            )
        } else guideScopeFilter.flatMapLatest { (filter, pinOn) ->
            repo.guideChannels(contentMode, categoryId, premium, filter = filter, includeAdult = !pinOn)
        }
    }

    val guideChannels = guideCategory
        .flatMapLatest { sel -> scopedGuideChannels(if (sel == ALL) null else sel, false) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Programmes are keyed by the premium channel ids, so every new channel list restarts the
     * programme query.
     */
    val guideProgrammes = guideCategory
        .flatMapLatest { sel -> scopedGuideChannels(if (sel == ALL) null else sel, true) }
        .flatMapLatest { prem -> repo.guideProgrammes(prem.map { it.id }) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val guideNowById = guideCategory
        .flatMapLatest { sel -> scopedGuideChannels(if (sel == ALL) null else sel, true) }
        .flatMapLatest { prem -> repo.nowNextFlow(prem.map { it.id }) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Players for panes 1..n; pane 0 is the primary player.
    private var extraPlayers: List<ExoPlayer> = emptyList()
    /**
     * The pane lists are indexed by pane number, and assignments such as it[pane] require them to
     * already be sized for every pane.
     */
    private val _multiChannels = MutableStateFlow<List<Channel?>>(emptyList())
    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia>>(emptyList())
    private val _multiErrors = MutableStateFlow<Map<Int, String>>(emptyMap())
    /**
     * Keyed by player instance rather than pane number, so a binding follows the player that
     * produced the position.
     */
    private val auxiliaryProgress = mutableMapOf<ExoPlayer, ProgressBinding>()
    private val multiBufferJobs = mutableMapOf<Int, Job>()
    private val auxiliaryRecovery = mutableMapOf<ExoPlayer, StreamRecovery>()
    private val multiPinOn = adultPinOn
    /**
     * playMultiVod snapshots this value and gives up if it differs after any suspension.
     */
    private var multiGeneration = 0L
}
