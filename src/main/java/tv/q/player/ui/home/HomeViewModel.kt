/*
 * Turns repository, settings and player-session flows into one StateFlow of HomeUi frames for the
 * Home screen. Inputs merge in stages: base and vods are joined with EPG status and the parental
 * flag into Raw, then paired with the last played channel id and the preview channel. Each
 * accepted triple restarts, through transformLatest, a flow that picks the hero and live
 * favourites, emits a frame with cached Now & Next, then polls the EPG forever until the next
 * triple cancels it. The state starts eagerly on IO with a seed frame built synchronously from the
 * player session.
 */
package tv.q.player.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.PlaylistExpiry
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.ConnectGate
import tv.q.player.data.repo.ContinueArtworkRow
import tv.q.player.data.repo.EpgQueryPlan
import tv.q.player.data.repo.PlaylistScope
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession

/**
 * All the data the Home screen needs, derived once and exposed as a single
 * [HomeUi] snapshot: hero, live rails, continue watching and the VOD rails.
 *
 * Now & Next is taken from the repository cache first, then queried for the rail
 * channels and re-emitted whenever it changes, refreshing on each minute boundary.
 */
class HomeViewModel(
    private val repo: QRepository,
    settings: SettingsStore,
    /** Player session whose preview and last live channel feed the hero. */
    private val session: PlaybackSession,
) : ViewModel() {

    // On-demand VOD info for the active playlist.
    private val synopsis = HomeSynopsisLoader(
        { repo.activePlaylist.first()?.id },
        { itemId -> repo.refreshVodInfo(itemId) },
    )

    /**
     * Delegates to the loader built above, which was handed the active-playlist lookup and
     * refreshVodInfo as lambdas.
     */
    suspend fun loadSynopsis(item: VodItem) = synopsis.load(item)

    /** Home favourite heart writes the movie/series mark for an item. */
    suspend fun setFav(id: String, kind: MediaKind, wanted: Boolean): Boolean =
        repo.setFavourite(id, kind, wanted)

    /** Home-scoped history clears, driven from the matching rail dialogs. */
    fun clearLiveHistory(): Job = viewModelScope.launch { repo.clearLiveZaps() }
    /**
     * Both clears run in viewModelScope, so they are cancelled with the ViewModel; the returned
     * Job lets the dialog wait for completion.
     */
    fun clearContinueHistory(): Job = viewModelScope.launch { repo.clearContinueWatching() }

    /**
     * One-shot snapshot of the current library scope; use homeFavouriteScopes to follow changes.
     */
    suspend fun homeFavouriteScope(): HomeFavouriteScope {
        val scope = repo.libraryScope.first()
        return HomeFavouriteScope(scope.playlistId, scope.profileId)
    }

    /**
     * Its data-class equality is the first check in distinctUntilChanged below, so a change in any
     * field rebuilds the rails.
     */
    private data class Raw(
        val playlist: Playlist?,
        val zaps: List<Channel>,
        val favs: List<Channel>,
        val cont: List<ContinueArtworkRow>,
        val epgBanner: String?,
        val pinOn: Boolean,
        val movies: List<VodItem>,
        val series: List<VodItem>,
        val favouriteMovies: List<VodItem>,
        val favouriteSeries: List<VodItem>,
    )

    /**
     * Nests the four inputs as playlist plus a Triple of zaps, favourite channels (limited to 12)
     * and continue rows; the Unit slot only fills the outer Triple.
     */
    private val base = combine(
        repo.activePlaylist,
        repo.recentZaps.homeRail(),
        repo.observeFavouriteChannels(12).homeRail(),
        repo.continueWatchingArtwork.homeRail(),
    ) { playlist, zaps, favs, cont -> Triple(playlist, Triple(zaps, favs, cont), Unit) }

    /** Movie and series rails for Home; the favourite rails are left empty here. */
    private data class VodRows(
        val movies: List<VodItem>,
        val series: List<VodItem>,
        val favouriteMovies: List<VodItem>,
        val favouriteSeries: List<VodItem>,
    )

    /**
     * Both VOD rails request 12 items, and the favourite VOD lists are always empty from this
     * source.
     */
    private val vods = combine(
        repo.observeHomeVod("MOVIE", 12).homeRail(),
        repo.observeHomeVod("SERIES", 12).homeRail(),
    ) { movies: List<VodItem>, series: List<VodItem> -> VodRows(movies, series, emptyList(), emptyList()) }

    /**
     * Progressive Home build: rails are emitted first with cached Now & Next, then the
     * EPG is queried and a new frame is emitted only when it changed, followed by a
     * refresh on every minute boundary. A preview channel change that
     * [HomeEpgRefresh.keepRails] accepts does not rebuild the rails.
     */
    val ui: StateFlow<HomeUi> = combine(
        combine(base, repo.epgStatus, settings.parentalEnabled, vods) { core, epg, pin, v ->
            Raw(
                core.first,
                core.second.first,
                core.second.second,
                core.second.third,
                epg,
                pin,
                v.movies,
                v.series,
                v.favouriteMovies,
                v.favouriteSeries,
            )
        },
        settings.lastPlayedChannel,
        session.preview,
    ) { raw, lastId, preview -> Triple(raw, lastId, preview.channel) }
        .distinctUntilChanged { old, new ->
            old.first == new.first &&
                old.second == new.second &&
                HomeEpgRefresh.keepRails(old.third?.id, new.third?.id)
        }
        .transformLatest { (raw, lastPlayedChannelId, watching) ->
            emitAll(flow {
                // Insertion-ordered id-to-channel lookup; zaps are written first and later sources
                // use putIfAbsent, so a channel found in both zaps and favourites keeps its zap
                // copy.
                val zapsAndFav = LinkedHashMap<String, Channel>()
                raw.zaps.forEach { zapsAndFav[it.id] = it }
                raw.favs.forEach { zapsAndFav.putIfAbsent(it.id, it) }
                // The watched channel only counts while live and within the active playlist.
                val playingLive = watching?.takeIf {
                    // A channel from another playlist, or any preview while the session is not
                    // live, leaves playingLive null.
                    session.isLive && PlaylistScope.matches(raw.playlist?.id, it.playlistId)
                }
                playingLive?.let { zapsAndFav.putIfAbsent(it.id, it) }
                // A blank id gives null; otherwise the channel comes from the map, else from the
                // current preview only if both its id and playlist id match, and is then
                // scope-checked again.
                val previousLive = lastPlayedChannelId.takeIf { it.isNotBlank() }
                    ?.let { lastId ->
                        zapsAndFav[lastId] ?: session.preview.value.channel
                            ?.takeIf { it.id == lastId && it.playlistId == raw.playlist?.id }
                    }
                    ?.takeIf { PlaylistScope.matches(raw.playlist?.id, it.playlistId) }
                previousLive?.let { zapsAndFav.putIfAbsent(it.id, it) }
                val zapIds = raw.zaps.map { it.id }
                val favIds = raw.favs.mapTo(mutableSetOf()) { it.id }
                // Ids without a channel in the map are dropped by mapNotNull before the cap of 12.
                val favourites = HomeFavouriteSections.liveIds(
                    zapIds,
                    favIds,
                    HomeFavouriteSections.watchingId(playingLive?.id, previousLive?.id),
                ).mapNotNull { zapsAndFav[it] }.take(12)
                // Hero priority, e.g. nothing playing, no last id, empty favourites and zaps [x]
                // gives x; all empty gives null.
                val hero = playingLive ?: previousLive ?: favourites.firstOrNull()
                    ?: raw.zaps.firstOrNull() ?: raw.favs.firstOrNull()
                val fallback = raw.favs.take(12)
                // Only these channels get Now & Next; cache misses become NowNext(null, null) so
                // every target has an entry from the first frame.
                val epgTargets = HomeFavouriteSections.epgChannels(hero, favourites, fallback)
                var nows: Map<String, NowNext> = epgTargets.associate { channel ->
                    channel.id to (repo.cachedNowNextOf(channel.id) ?: NowNext(null, null))
                }
                // Rails appear before any EPG query, using cached data only.
                emit(buildHomeUi(raw, hero, favourites, fallback, nows))

                // Because transformLatest cancels this block on each new upstream value, a burst
                // of changes within 300 ms never reaches the query.
                delay(300L)
                // Ends only by cancellation, from a newer upstream value or from viewModelScope.
                while (true) {
                    val fetched = EpgQueryPlan.queryOrDefault(nows) {
                        repo.nowNextBatch(epgTargets)
                    }
                    val next = HomeScan.mergeNowMap(nows, fetched)
                    // Map equality compares entries, so an unchanged EPG result skips building a
                    // new HomeUi.
                    if (next != nows) {
                        nows = next
                        emit(buildHomeUi(raw, hero, favourites, fallback, nows))
                    }
                    delay(HomeEpgRefresh.delayUntilNextMinute(System.currentTimeMillis()))
                }
            })
        }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.Eagerly, run {
            // Seed the hero from the player slot while it is still the current, permitted
            // channel: rails may be empty on a cold launch.
            val activeLive = (session.preview.value.channel ?: session.lastLive)
                ?.takeIf { it.id == session.currentId && repo.permitsCachedChannel(it) }
            // With no permitted current channel the seed is the default HomeUi.
            if (activeLive != null) {
                // The seed uses the cache only; no query runs before collection starts.
                val nn = repo.cachedNowNextOf(activeLive.id) ?: NowNext(null, null)
                HomeUi(
                    hero = HeroState(activeLive, nn),
                    liveNow = listOf(activeLive to nn),
                )
            } else HomeUi()
        })

    /**
     * Continuous stream of the library scope, unlike the snapshot from homeFavouriteScope.
     */
    val homeFavouriteScopes: Flow<LibraryScope> = repo.libraryScope

    /**
     * Built once at construction from the repository.
     */
    val homeFavourites: HomeVodFavouriteActions = homeVodFavouriteActions(repo)

    /** Assemble one immutable Home frame from content rows and the known Now & Next. */
    private fun buildHomeUi(
        raw: Raw,
        hero: Channel?,
        favourites: List<Channel>,
        fallbackFavourites: List<Channel>,
        nows: Map<String, NowNext>,
    ): HomeUi {
        val isDemoPlaylist = ConnectGate.isDemoPlaylist(raw.playlist?.type?.name)
        // "Q" is shown when there is no active playlist.
        val playlistName = raw.playlist?.name ?: "Q"
        // A null hero looks up a null key, which misses and yields an empty NowNext.
        val heroNow = nows[hero?.id] ?: NowNext(null, null)
        val heroState = HeroState(hero, heroNow)
        val contItems = raw.cont.map { it.item }
        // associate keeps the last row for a repeated itemId, so duplicates take the later row's
        // fallbacks.
        val contFallbacks = raw.cont.associate { it.item.itemId to it.fallbacks }
        // Arguments are positional and must follow HomeUi's parameter order; with no playlist the
        // expiry caption gets 0L and max connections defaults to 1.
        return HomeUi(
            true,
            isDemoPlaylist,
            playlistName,
            heroState,
            contItems,
            contFallbacks,
            favourites.map { it to (nows[it.id] ?: NowNext(null, null)) },
            fallbackFavourites,
            fallbackFavourites.associate { it.id to (nows[it.id] ?: NowNext(null, null)) },
            raw.favouriteMovies,
            raw.favouriteSeries,
            raw.movies.take(12),
            raw.series.take(12),
            "Movies",
            "Series",
            raw.epgBanner,
            PlaylistExpiry.caption(
                System.currentTimeMillis(),
                raw.playlist?.expiresAtMs ?: 0L,
            ),
            raw.playlist?.maxConnections ?: 1,
        )
    }
}
