/*
 * Refreshes one Xtream playlist: it authenticates, fetches the live, movie and series category and
 * item lists at the same time, turns them into local entities whose ids start with the playlist
 * id, and stores them. When replaceSource is true, the whole source catalogue is replaced in one
 * call. Otherwise, live channels are replaced only when LiveMerge permits it, movies and series
 * are merged by the kinds judged trustworthy, and the TV guide may be refreshed afterwards.
 * Completeness flags from the item-list fetches decide whether the call throws. Both paths return
 * the expiry time and connection limit parsed from the auth reply.
 */
package tv.q.player.data.repo

import android.util.Log
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tv.q.player.data.epg.LiveMerge
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.VodEntity
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.PlaylistExpiry
import tv.q.player.data.remote.xtream.XtreamCategory
import tv.q.player.data.remote.xtream.XtreamLiveStream
import tv.q.player.data.remote.xtream.XtreamSeries
import tv.q.player.data.remote.xtream.XtreamUrls
import tv.q.player.data.remote.xtream.XtreamVodStream

class QRepository internal constructor(
    private val catalog: CatalogDao
) {

    companion object {
        /**
         * Log tag used only by the incremental path further down.
         */
        private const val TAG = "QRepo"
    }

    // Refreshes an Xtream playlist and returns its expiry time and connection limit.
    private suspend fun refreshXtream(
        p: PlaylistEntity,
        ingestEpgNow: Boolean,
        requireCompleteCatalog: Boolean = false,
        replaceSource: Boolean = true
    ): Pair<Long, Int> {
        // Each missing credential throws IllegalStateException through error() before any network
        // call is made.
        val server = p.server ?: error("Missing server")
        val u = p.username ?: error("Missing user")
        val w = p.password ?: error("Missing password")
        // The playlist is passed as candidate only when replaceSource is true, because takeIf
        // yields null otherwise.
        val api = xtreamApi(
            server,
            p.userAgent,
            playlistId = p.id,
            candidate = p.takeIf { replaceSource }
        )
        // A failed auth call is tolerated: getOrNull gives null, so expiry and line limit are
        // parsed from null values.
        val auth = CatalogueFetch.fetch { api.auth(u, w) }.getOrNull()
        val expiresAt = PlaylistExpiry.parseXtreamExpDate(auth?.user_info?.exp_date)
        val lineLimit = LineBudget.parseMaxConnections(auth?.user_info?.max_connections)
        // Empty defaults mean a failed fetch leaves its list empty rather than stopping the
        // refresh.
        var liveCats = emptyList<XtreamCategory>()
        var liveStreams = emptyList<XtreamLiveStream>()
        var vodCats = emptyList<XtreamCategory>()
        var vodStreams = emptyList<XtreamVodStream>()
        var seriesCats = emptyList<XtreamCategory>()
        var seriesList = emptyList<XtreamSeries>()

        // Each flag is cleared only by its item-list fetch, so a failed category fetch still
        // counts as complete.
        var vodComplete = true
        var seriesComplete = true
        var liveComplete = true
        // coroutineScope returns only after all three launched jobs finish, so the lists are read
        // after every write. Each job writes its own variables.
        coroutineScope {
            launch {
                liveCats = CatalogueFetch.fetch { api.liveCategories(u, w) }.getOrDefault(emptyList())
                val streams = CatalogueFetch.fetch { api.liveStreams(u, w) }
                liveStreams = streams.getOrDefault(emptyList())
                liveComplete = streams.isSuccess
            }
            launch {
                vodCats = CatalogueFetch.fetch { api.vodCategories(u, w) }.getOrDefault(emptyList())
                val streams = CatalogueFetch.fetch { api.vodStreams(u, w) }
                vodStreams = streams.getOrDefault(emptyList())
                vodComplete = streams.isSuccess
            }
            launch {
                seriesCats = CatalogueFetch.fetch { api.seriesCategories(u, w) }.getOrDefault(emptyList())
                val series = CatalogueFetch.fetch { api.series(u, w) }
                seriesList = series.getOrDefault(emptyList())
                seriesComplete = series.isSuccess
            }
        }

        val catalogueComplete = liveComplete && vodComplete && seriesComplete
        // With requireCompleteCatalog, any failed item list throws here, before anything is
        // written.
        if (requireCompleteCatalog && !catalogueComplete) {
            throw IllegalStateException("Initial catalogue incomplete; try again")
        }
        // A category id joins the playlist id, a kind letter and the provider id: for playlist
        // "7", live category "12" becomes "7-L-12". Entries with a null id are skipped, but the
        // position i still counts them.
        val cats = mutableListOf<CategoryEntity>().apply {
            liveCats.forEachIndexed { i, c ->
                val id = c.category_id ?: return@forEachIndexed
                add(CategoryEntity("${p.id}-L-$id", p.id, id, c.category_name ?: "Live", "LIVE", i))
            }
            vodCats.forEachIndexed { i, c ->
                val id = c.category_id ?: return@forEachIndexed
                add(CategoryEntity("${p.id}-M-$id", p.id, id, c.category_name ?: "Movies", "MOVIE", i))
            }
            seriesCats.forEachIndexed { i, c ->
                val id = c.category_id ?: return@forEachIndexed
                add(CategoryEntity("${p.id}-S-$id", p.id, id, c.category_name ?: "Series", "SERIES", i))
            }
        }
        // Keyed by the raw provider category id, which may be null, so channels can look up their
        // group name.
        val liveCatNames = liveCats.associate { it.category_id to it.category_name }
        // Streams without a stream_id map to null and are removed by filterNotNull. sortHint falls
        // back to the 1-based list index when num is missing.
        val channels = liveStreams.mapIndexed { i, s ->
            val id = s.stream_id ?: return@mapIndexed null
            val sid = id.toString()
            // A non-blank direct_source takes precedence over the generated HLS URL.
            val stream =
                s.direct_source?.takeIf { it.isNotBlank() }
                    ?: XtreamUrls.liveHls(server, u, w, sid)

            ChannelEntity(
                id = "${p.id}-ch-$sid",
                playlistId = p.id,
                streamId = sid,
                name = s.name ?: "Channel $sid",
                logo = s.stream_icon,
                group = liveCatNames[s.category_id],
                groupId = s.category_id?.let { "${p.id}-L-$it" },
                stream = stream,
                epgId = s.epg_channel_id,
                archiveKind = if (s.tv_archive == 1) "xc" else null,
                archiveDays = s.tv_archive_duration ?: 0,
                catchupSource = null,
                archiveDurationSeconds = s.tv_archive_duration ?: 0,
                archiveDurationConfirmed = s.tv_archive == 1,
                isAdult = s.is_adult == 1 ||
                    looksAdult(s.name, group = null),
                sortHint = s.num ?: (i + 1)
            )
        }.filterNotNull()
        if (requireCompleteCatalog && channels.isEmpty()) {
            error("Playlist loaded but no live channels")
        }
        // Movies and series share one list and are told apart by kind.
        val vods = mutableListOf<VodEntity>()
        vodStreams.forEachIndexed { i, s ->
            val id = s.stream_id ?: return@forEachIndexed
            val sid = id.toString()
            // The default extension "mp4" feeds both the movie URL and containerExt.
            val ext = s.container_extension ?: "mp4"
            vods.add(
                VodEntity(
                    id = "${p.id}-vod-$sid",
                    playlistId = p.id,
                    vodId = sid,
                    title = s.name ?: "Movie",
                    poster = VodArtwork.pick(s.stream_icon, s.cover, s.movie_image, s.backdrop_path?.firstOrNull()),
                    backdrop = s.backdrop_path?.firstOrNull(),
                    plot = s.plot?.takeIf { it.isNotBlank() } ?: s.description,
                    releaseDate = s.releasedate,
                    rating = s.rating,
                    runtimeMin = s.duration,
                    genre = s.genre,
                    group = s.category_id?.let { "${p.id}-M-$it" },
                    url = XtreamUrls.movie(server, u, w, sid, ext),
                    containerExt = ext,
                    kind = "MOVIE",
                    youtubeTrailer = s.youtube_trailer,
                    sortIdx = i,
                    addedAt = VodDates.addedSeconds(s.added)
                )
            )
        }
        // Series get an empty url and no addedAt.
        seriesList.forEachIndexed { i, s ->
            val id = s.series_id ?: return@forEachIndexed
            val sid = id.toString()
            vods.add(
                VodEntity(
                    id = "${p.id}-ser-$sid",
                    playlistId = p.id,
                    vodId = sid,
                    title = s.name ?: "Series",
                    poster = VodArtwork.pick(s.cover, s.backdrop_path?.firstOrNull()),
                    backdrop = s.backdrop_path?.firstOrNull(),
                    plot = s.plot,
                    releaseDate = s.releaseDate,
                    rating = s.rating,
                    runtimeMin = null,
                    genre = s.genre,
                    group = s.category_id?.let { "${p.id}-S-$it" },
                    url = "",
                    containerExt = null,
                    kind = "SERIES",
                    youtubeTrailer = s.youtube_trailer,
                    sortIdx = i
                )
            )
        }
        // Full-replace path: it stores a copy stamped with the refresh time, expiry and limit,
        // then returns at once, skipping the guide refresh and the completeness check below.
        if (replaceSource) {
            replaceSourceCatalog(
                p.copy(
                    lastRefreshMs = System.currentTimeMillis(),
                    expiresAtMs = expiresAt,
                    lineLimit = lineLimit
                ),
                cats,
                channels,
                vods
            )
            return expiresAt to lineLimit
        }
        // Asking for at most one row only shows whether any channels are already stored, giving 0
        // or 1.
        val existingChannels = catalog.channelsLimited(p.id, 1).size
        if (!LiveMerge.shouldReplace(liveComplete, channels.size, existingChannels)) {
            // Live rows are kept when LiveMerge.shouldReplace declines, for example when the fetch
            // was incomplete.
            Log.w(TAG, "skip live replace trusted=$liveComplete incoming=${channels.size}")
        } else {
            catalog.replaceLive(p.id, cats, channels)
            // The stored count is read back after replaceLive so the log can compare it with the
            // incoming count.
            val saved = catalog.channelTvgPairs(p.id).size
            Log.i(TAG, "live catalogue incoming=${channels.size} stored=$saved")
            setProgress("Saving live channels…", channelCount = channels.size)
        }
        setProgress("Loading movies and series…", vodCount = vodStreams.size, seriesCount = seriesList.size)
        // A kind is trusted only when its fetch completed and it has incoming entries.
        val trustedVodKinds = buildSet {
            if (vodComplete && vods.any { it.kind == "MOVIE" }) add("MOVIE")
            if (seriesComplete && vods.any { it.kind == "SERIES" }) add("SERIES")
        }
        // Receives every movie and series together with the set of kinds that passed the trust
        // test.
        mergeVod(p.id, vods, trustedVodKinds)
        setProgress("Movies and series saved…", vodCount = vodStreams.size, seriesCount = seriesList.size)
        // The guide is refreshed only on request and only on the incremental path.
        if (ingestEpgNow) {
            setProgress("Loading TV guide…")
            refreshEpg(p.id)
        }
        // The result is false when any item fetch failed, when live came back empty while channels
        // existed, or when a kind came back empty while the store still holds that kind. For
        // example, a successful series fetch with zero items while 40 series are stored gives
        // false.
        val catalogueSaved =
            catalogueComplete &&
                    !(channels.isEmpty() && existingChannels != 0) &&
                    (vods.any { it.kind == "MOVIE" } || catalog.vod(p.id, "MOVIE").isEmpty()) &&
                    (vods.any { it.kind == "SERIES" } || catalog.vod(p.id, "SERIES").isEmpty())
        if (!catalogueSaved) {
            // Raised after the merges above have already run.
            error("Catalogue update incomplete; previous entries retained")
        }
        // Same pair as the replace path: expiry time first, connection limit second.
        return expiresAt to lineLimit
    }

}
