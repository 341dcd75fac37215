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

    /**
     * Null when extraPlayers is empty.
     */
    val auxPlayer: ExoPlayer?
        get() = extraPlayers.firstOrNull()

    private fun vodPermitted(item: VodItem): Boolean {
        // Nothing is permitted until both the multi-view context and the category list have
        // loaded.
        val context = multiContext.value ?: return false
        val categories = allMultiVodCategories.value ?: return false
        // IDs of categories whose names look adult are passed to vodAllowed together with the pin
        // flag.
        val adultCategoryIds = categories
            .filter { looksAdult(it.name, null) }
            .mapTo(HashSet()) { it.id }
        return MultiView.vodAllowed(item, context.playlistId, context.hidden, adultCategoryIds, context.pinOn)
    }

    /**
     * Runs again whenever the items, the context or the category list change, and does its
     * filtering on the Default dispatcher. Collectors first see a loading placeholder from
     * onStart.
     */
    fun multiVodItems(kind: MediaKind, category: String): Flow<MultiPickerVod> =
        combine(
            repo.observeVod(kind.name, category, Int.MAX_VALUE),
            multiContext,
            allMultiVodCategories,
        ) { items, context, categories ->
            val adultCategoryIds = categories.orEmpty()
                .filter { looksAdult(it.name, null) }
                .mapTo(HashSet()) { it.id }
            // A null context gives an empty result with loading false, so the picker shows no
            // items rather than a spinner.
            val allowed = if (context == null) {
                emptyList()
            } else {
                items.filter { MultiView.vodAllowed(it, context.playlistId, context.hidden, adultCategoryIds, context.pinOn) }
            }
            MultiPickerVod(kind, category, allowed, loading = false)
        }
            .onStart { emit(MultiPickerVod(kind, category, emptyList(), loading = true)) }
            .flowOn(Dispatchers.Default)

    suspend fun multiEpisodes(series: VodItem): List<Episode> {
        // Non-series items and items that are not permitted skip the repository call entirely.
        if (series.kind != MediaKind.SERIES || !vodPermitted(series)) return emptyList()
        val episodes = repo.episodes(series.id)
        // The multi-view context may have changed while the episodes loaded.
        if (!vodPermitted(series)) return emptyList()
        // Keeps only episodes of this series in the same playlist. With the pin on, it also drops
        // episodes whose name or plot look adult. Sorting by season and then number puts season 1
        // episode 9 before season 2 episode 1.
        return episodes
            .filter { episode ->
                episode.playlistId == series.playlistId &&
                    episode.seriesId == series.id &&
                    (!multiPinOn.value || !looksAdult(episode.name, episode.plot))
            }
            .sortedWith(compareBy<Episode> { it.season }.thenBy { it.number })
    }

    suspend fun multiNowNext(channels: List<Channel>): Map<String, NowNext> {
        val context = multiContext.value ?: return emptyMap()
        val allowed = channels
            .filter { MultiView.channelAllowed(it, context.playlistId, context.hidden, context.pinOn) }
            .take(12)
        val nowNext = repo.nowNextBatch(allowed)
        // Drop the result when the multi-view context changed while loading.
        return if (multiContext.value == context) {
            MultiPickerGuide.accept(nowNext, allowed, context.playlistId, System.currentTimeMillis())
        } else {
            emptyMap()
        }
    }

    private fun owned(args: PlayArgs): PlayArgs {
        // Without a personal origin the arguments pass through unchanged; with one, all four guide
        // fields are overwritten.
        val origin = personalOrigin.value ?: return args
        return args.copy(
            guideOrigin = "personalGuide",
            guideCategoryId = origin.categoryId,
            guidePlaylistId = origin.playlistId,
            guideProfileId = origin.profileId,
        )
    }

    private suspend fun personalChannels(): List<Channel> {
        val origin = personalOrigin.value ?: return emptyList()
        // The scope is read once here and read again after loading to detect a change.
        val scope = repo.libraryScope.first()
        if (!PersonalGuidePolicy.owns(origin, scope)) return emptyList()
        val guideChannels = repo.observePersonalGuideChannels(origin.categoryId).first()
        // The library scope or the guide origin may have changed while loading.
        return if (repo.libraryScope.first() != scope || personalOrigin.value != origin) {
            emptyList()
        } else {
            guideChannels
        }
    }

    fun rememberLibraryReturn() {
        val current = current
        // A non-live or missing current request clears any earlier value.
        libraryReturn = if (current == null || !current.live) null else current
    }

    internal fun trackMenuOwner(): PlayerTrackOwner? {
        // Returns null when there is no current item or it has no local URI.
        val item = player.currentMediaItem ?: return null
        val uri = item.localConfiguration?.uri ?: return null
        return PlayerTrackOwner(item.mediaId, uri.toString())
    }

    // Waits for the pending play request, then up to 3 s for the entry tool to become ready.
    suspend fun awaitEntryTool(args: PlayArgs): Boolean {
        // Without a pending request there is nothing to wait for.
        val job = playRequestJob ?: return false
        job.join()
        // The identity check catches a newer request that replaced the job. isCancelled is needed
        // because join returns normally for a cancelled job.
        if (job !== playRequestJob || job.isCancelled || current != args || _ui.value.error != null) {
            return false
        }
        val playlist = repo.activePlaylist.first() ?: return false
        // The loaded channel must belong to the active playlist, and the session must not be
        // suspended.
        if (_ui.value.channel?.playlistId != playlist.id || session.isSuspended) return false
        return withTimeoutOrNull(3000L) {
            // Polls every 50 ms, so roughly 60 checks fit in the 3000 ms limit. The loop stops
            // early if the request is replaced or an error appears.
            while (player.playbackState != Player.STATE_READY) {
                if (job !== playRequestJob || current != args || _ui.value.error != null) {
                    return@withTimeoutOrNull false
                }
                delay(50L)
            }
            // A timeout returns null, and the comparison with true turns that into false.
            _ui.value.channel?.playlistId == playlist.id
        } == true
    }
}
