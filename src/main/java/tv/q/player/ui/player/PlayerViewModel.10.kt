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

    /**
     * Returns false on any rejection and true only after the pane is loaded and selected.
     */
    suspend fun playMultiVod(pane: Int, item: VodItem, episode: Episode?): Boolean {
        if (pane < 0 || pane >= _multiPanes.value.size || !vodPermitted(item)) return false
        val workGeneration = session.workGeneration
        val generation = multiGeneration
        val paneId = _multiPanes.value[pane]?.args?.id
        // A movie needs a non-blank URL. Anything else must be a series episode whose seriesId and
        // playlistId match the item; for example, episode.seriesId "s1" with item.id "s2" is
        // rejected.
        val media = if (item.kind == MediaKind.MOVIE && item.streamUrl.isNotBlank()) {
            MultiPaneMedia.movie(item)
        } else {
            if (item.kind != MediaKind.SERIES || episode == null ||
                episode.seriesId != item.id ||
                episode.playlistId != item.playlistId ||
                episode.streamUrl.isBlank()
            ) return false
            // When the pin is on, the episode's own name and plot are screened as well as the
            // item.
            if (multiPinOn.value && looksAdult(episode.name, episode.plot)) return false
            MultiPaneMedia.episode(item, episode)
        }
        val player = multiPlayer(pane) ?: return false
        // Captured so that replacement of the media item can later be detected by identity.
        val mediaItem = player.currentMediaItem
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(workGeneration)) return false
        if (generation != multiGeneration || !vodPermitted(item) || pane < 0 || pane >= _multiPanes.value.size) {
            return false
        }
        // The id snapshot taken before suspending detects a pane whose content was swapped
        // meanwhile.
        if (_multiPanes.value[pane]?.args?.id != paneId) return false
        val progress = try {
            repo.prepareProgressForPlayback(media.args.id, MediaKind.valueOf(media.args.kind), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(workGeneration)) return false
        // The pane may have been changed or torn down while suspended.
        if (generation != multiGeneration || workGeneration != session.workGeneration || session.isSuspended ||
            !vodPermitted(item) || multiPlayer(pane) !== player || player.currentMediaItem !== mediaItem
        ) return false
        if (_multiPanes.value.getOrNull(pane)?.args?.id != paneId) return false

        // With no saved progress, the duration defaults to 0 and the position to null.
        val start = VodResume.startMs(progress.saved?.positionMs, progress.saved?.durationMs ?: 0L)
        // A pending buffer job for this pane is cancelled before new media is loaded into it.
        multiBufferJobs.remove(pane)?.cancel()
        _multiErrors.value = _multiErrors.value - pane
        if (pane == 0) {
            persistProgress()
            primaryProgress = ProgressBinding(media.args, progress.epoch)
            // Seeking to 0 is needed only when the session is already on the same id and URL;
            // otherwise the new load sets the position.
            if (progress.reset &&
                session.currentId == media.args.id &&
                session.currentUrl == media.args.url
            ) {
                runCatching { player.seekTo(0L) }
            }
            applyMultiPrimary(media, start)
        } else {
            // The outgoing media's progress is saved before its binding is replaced.
            persistMultiProgress(pane)
            auxiliaryProgress[player] = ProgressBinding(media.args, progress.epoch)
            _multiPanes.value = _multiPanes.value.toMutableList().also { it[pane] = media }
            // A null channel marks the pane as VOD, which expandMultiPane uses to choose between
            // playChannel and applyMultiPrimary.
            _multiChannels.value = _multiChannels.value.toMutableList().also { it[pane] = null }
            PlaybackHttp.release(player)
            // C.TIME_UNSET lets the player use its default start position when there is nothing to
            // resume.
            player.setMediaItem(
                MediaItem.Builder().setUri(media.args.url).setMediaId(media.args.id).build(),
                if (start > 0L) start else C.TIME_UNSET,
            )
            player.prepare()
            val holdPlay = VodStartBuffer.holdPlay(false, start)
            auxiliaryRecovery[player]?.holdForBuffer(holdPlay)
        }
        selectMultiPane(pane)
        return true
    }

    /**
     * Clears queuedNext and rewrites the UI state as a non-live title before handing off to
     * playInternal.
     */
    private fun applyMultiPrimary(media: MultiPaneMedia, start: Long) {
        primaryMultiMedia = media
        queuedNext = null
        _ui.value = _ui.value.copy(
            title = media.args.title,
            logo = media.args.logo,
            isLive = false,
            nowNext = NowNext(null, null),
            errorMessage = null,
            positionMs = start,
            durationMs = 0L,
            personalGuideName = null,
            sportsHeader = null,
        )
        // Setting index 0 on an empty list would throw, so pane bookkeeping is updated only while
        // a multi layout exists.
        if (_multiPanes.value.isNotEmpty()) {
            _multiPanes.value = _multiPanes.value.toMutableList().also { it[0] = media }
            _multiChannels.value = _multiChannels.value.toMutableList().also { it[0] = null }
        }
        playInternal(media.args, start)
    }

    /**
     * Position and binding are read before releaseAux runs, so they reflect the pane as it was
     * playing.
     */
    fun expandMultiPane(pane: Int): Boolean {
        val media = _multiPanes.value.getOrNull(pane) ?: return false
        val position = multiPlayer(pane)?.currentPosition?.coerceAtLeast(0L) ?: 0L
        val binding = if (pane == 0) primaryProgress else multiPlayer(pane)?.let { auxiliaryProgress[it] }
        if (pane != 0) persistProgress()
        releaseAux()
        // Expanding pane 0 only releases the auxiliary players and leaves the primary untouched.
        if (pane != 0) {
            // An auxiliary binding carries over only if it still describes the same media args.
            primaryProgress = if (binding != null && binding.args == media.args) binding else null
            val channel = media.channel
            if (channel != null) playChannel(channel) else applyMultiPrimary(media, position)
        }
        return true
    }

    private fun persistMultiProgress(pane: Int) {
        // Live panes and pane 0 (which has no extraPlayers entry at index -1) are skipped.
        val media = _multiPanes.value.getOrNull(pane)?.takeUnless { it.args.live } ?: return
        val player = extraPlayers.getOrNull(pane - 1) ?: return
        val binding = auxiliaryProgress[player]?.takeIf { it.args == media.args } ?: return
        // Saving only when the player's media id matches prevents writing a position under the
        // wrong item.
        if (player.currentMediaItem?.mediaId != media.args.id) return
        val epoch = binding.epoch
        val pos = player.currentPosition
        val dur = player.duration
        // A non-positive duration means the length is not known yet, so nothing is saved.
        if (dur <= 0L) return
        // NonCancellable detaches the save from viewModelScope, so the save still runs when the
        // scope is cancelled. runCatching discards any failure.
        viewModelScope.launch(NonCancellable) {
            runCatching {
                repo.saveProgress(
                    media.args.id, MediaKind.valueOf(media.args.kind), pos, dur,
                    media.args.title, media.args.logo, media.args.url, epoch,
                )
            }
        }
    }

    fun setGuideCategory(id: String?) {
        // A null id selects the all-categories view.
        guideCategory.value = id ?: "ALL"
    }

    suspend fun search(q: String): QRepository.SearchBundle = repo.search(q)

    suspend fun isFav(id: String): Boolean {
        val categoryId = personalOrigin.value?.categoryId
        // Inside a personal guide opened from a FAVCAT: category, membership is checked with
        // isIndividualFavourite instead of isFavourite.
        if (categoryId != null && categoryId.startsWith("FAVCAT:")) {
            return repo.isIndividualFavourite(id)
        }
        return repo.isFavourite(id)
    }

    /**
     * Returns whatever setFavourite reports.
     */
    suspend fun setFav(id: String, kind: MediaKind, wanted: Boolean): Boolean =
        repo.setFavourite(id, kind, wanted)
}
