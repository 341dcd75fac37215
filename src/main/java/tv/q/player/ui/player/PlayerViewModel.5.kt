/*
 * Turns a play request into the stream that actually starts, and publishes the player screen state
 * through _ui. The Android ViewModel gets the repository and the shared playback session from the
 * application object. playAllowed may hand off to a pending library return or start a live stream
 * early. It then swaps catch-up requests to a timeshift URL, and collects sibling episodes,
 * channel neighbours, now/next data and saved progress. Between slow steps it checks cancellation
 * and the session's foreground generation, and stops as soon as the request is stale.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import tv.q.player.QApplication
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.StartupPlayback

class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be QApplication; any other type throws at construction.
     */
    private val repo: QRepository = (app as QApplication).repo
    private val session: PlaybackSession = (app as QApplication).playback

    /**
     * Read once at construction, so this is always the session's player from that moment.
     */
    private val player: ExoPlayer = session.player

    private val _ui = MutableStateFlow(PlayerUi())

    /**
     * Stays null for live playback, because progress is only prepared for non-live items.
     */
    private var primaryProgress: ProgressBinding? = null
    private var primaryMultiMedia: MultiPaneMedia? = null
    /**
     * When a neighbour lookup fails in ordinary zapping, this keeps the list from the previous
     * request.
     */
    private var channels: List<Channel> = emptyList()
    /**
     * Null means ordinary zapping. Non-null switches the channel list to personalChannels.
     */
    private val personalOrigin = MutableStateFlow<PersonalGuideOrigin?>(null)
    private var transportEpisodes: List<Episode> = emptyList()
    /**
     * Set to the episode id only when transportEpisodes is non-empty, and null otherwise.
     */
    private var transportEpisodeOwner: String? = null
    private var queuedNext: Episode? = null

    private var libraryReturn: PlayArgs? = null
    /**
     * The generation is compared against the session at each checkpoint, so work from a superseded
     * request never reaches playInternal.
     */
    private suspend fun playAllowed(p: PlayArgs, generation: Long) {
        // One-shot: clear first so the replayed request does not land here again.
        libraryReturn?.let {
            libraryReturn = null
            // The saved request replaces p entirely, and p is dropped.
            play(it)
            return
        }
        val prepareLiveBeforeMetadata = StartupPlayback.prepareLiveBeforeMetadata(p.live, p.url, p.startMs)
        if (prepareLiveBeforeMetadata) {
            queuedNext = null
            _ui.value = _ui.value.copy(
                title = p.title,
                channelLogo = p.logo,
                isLive = true,
                error = null,
            )
            // Starts from the live edge before any lookups. The skip check near the end avoids
            // starting the same stream twice.
            playInternal(p, 0L)
        }
        // A start time on a channel means catch-up: swap in the timeshift stream when one exists.
        val effectiveArgs = if (p.startMs > 0L && p.channelId != null) {
            val channel = repo.channelById(p.channelId)
            val timeshiftUrl = channel?.let {
                // A zero or negative duration is raised to one minute, for example durationMin 0
                // becomes 1.
                repo.xtreamTimeshiftUrl(it, p.startMs, p.durationMin.coerceAtLeast(1))
            }
            // If no timeshift URL exists, the original args are kept unchanged, including their
            // live flag.
            if (timeshiftUrl.isNullOrBlank()) p else p.copy(url = timeshiftUrl, title = p.title, live = false)
        } else p
        queuedNext = null
        var siblingEpisodes: List<Episode> = emptyList()
        _ui.value = _ui.value.copy(upNext = null)
        var nextFromEpisodeLookup: Episode? = null
        val isEpisode = effectiveArgs.kind == "EPISODE"
        if (isEpisode) {
            // Lookup failures become null, which leaves the sibling list empty and no up-next
            // episode.
            val ep = runCatching { repo.episodeById(effectiveArgs.id) }.getOrNull()
            if (ep != null) {
                val sibs = runCatching { repo.episodes(ep.seriesId) }.getOrDefault(emptyList())
                nextFromEpisodeLookup = NextEpisode.next(sibs, ep.id)
                // The transport list keeps only episodes from the same playlist and series. The
                // up-next lookup above uses every sibling.
                val ownerSibs = sibs.filter { it.playlistId == ep.playlistId && it.seriesId == ep.seriesId }
                siblingEpisodes = ownerSibs.sortedWith(compareBy<Episode> { it.season }.thenBy { it.episodeNum })
            }
        }
        queuedNext = nextFromEpisodeLookup
        val ch = effectiveArgs.channelId?.let { repo.channelById(it) }
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(generation)) return
        // A resolved channel takes priority over kind. A MOVIE request only counts when the stored
        // item really is a movie.
        primaryMultiMedia = when {
            ch != null -> MultiPaneMedia.live(ch)
            effectiveArgs.kind == "MOVIE" -> repo.vodById(effectiveArgs.id)?.takeIf { it.kind == MediaKind.MOVIE }?.let(MultiPaneMedia::movie)
            effectiveArgs.kind == "EPISODE" -> repo.episodeById(effectiveArgs.id)?.let { episode ->
                repo.vodById(episode.seriesId)?.let { series -> MultiPaneMedia.episode(series, episode) }
            }
            else -> null
        }
        // A failed now/next lookup falls back to an empty NowNext(null, null).
        val nn = ch?.let { try { repo.nowNext(it) } catch (e: Throwable) { null } } ?: NowNext(null, null)
        if (ch != null) {
            channels = try {
                if (personalOrigin.value == null) repo.zapNeighbors(ch) else personalChannels()
            } catch (e: Throwable) {
                 // In personal mode a failure empties the list. Otherwise the previous neighbours
                 // survive.
                 if (personalOrigin.value != null) emptyList() else channels
            }
            try { repo.recordZap(ch) } catch (e: Throwable) {}
            session.attachLiveChannel(ch)
        }
        
        // Now/next is fetched only for the first 40 channels.
        val nowNextByChannelId = try { repo.nowNextBatch(channels.take(40)) } catch (e: Throwable) { emptyMap() }
        
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(generation)) return
        // An unknown kind makes MediaKind.valueOf throw, which lands in the generic catch and
        // shows the error.
        val prepared = if (effectiveArgs.live) null else try {
            repo.prepareProgressForPlayback(
                effectiveArgs.id,
                MediaKind.valueOf(effectiveArgs.kind),
                effectiveArgs.source == "start",
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a progress error.
            throw e
        } catch (e: Exception) {
            _ui.value = _ui.value.copy(error = "Could not prepare playback progress")
            return
        }
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(generation)) return
        // Even with the session in the foreground, a newer work generation or a suspended session
        // ends this request.
        if (generation != session.workGeneration || session.isSuspended) return
        val prog = prepared?.saved
        
        // With no saved progress, the position is null and the duration is 0.
        val finalStartMs = VodResume.startMs(prog?.positionMs, prog?.durationMs ?: 0L, effectiveArgs.source == "start")
        primaryProgress = prepared?.let { ProgressBinding(effectiveArgs, it.epoch) }
        transportEpisodes = siblingEpisodes
        transportEpisodeOwner = if (siblingEpisodes.isNotEmpty()) effectiveArgs.id else null
        
        _ui.value = _ui.value.copy(
            title = effectiveArgs.title, channelLogo = effectiveArgs.logo, isLive = effectiveArgs.live, nowNext = nn,
            error = null, currentChannel = ch, channels = channels, nowNextByChannelId = nowNextByChannelId
        )

        // Startup already began this exact stream from the live edge; don't restart it.
        val skipCommittedStartupPlayback = prepareLiveBeforeMetadata &&
            effectiveArgs.url == p.url && finalStartMs <= 0L
        if (prepared?.reset == true) {
            // Seeks to zero only when the session is already playing this same id and URL. A
            // failing seek is ignored.
            val activePlayback = session.currentId == effectiveArgs.id &&
                session.currentUrl == effectiveArgs.url
            if (activePlayback) runCatching { player.seekTo(0L) }
        }
        // For example, an early live start with an unchanged URL and start 0 is skipped. A swapped
        // timeshift URL restarts playback.
        if (!skipCommittedStartupPlayback) playInternal(effectiveArgs, finalStartMs)
    }
}
