/*
 * Defines the Room queries that read and write a playlist's catalog: categories, live channels,
 * VOD items and series episodes, filtered by playlistId and often by kind. Methods returning Flow
 * are observed and emit again when Room sees their tables change, while suspend methods run once.
 * Favourite, personal favourite and history order comes from joins on those tables. Writes go in
 * batches of 400 rows, and replaceLive and mergeEpisodes wrap their deletes and upserts in one
 * transaction, so readers never see a half-replaced set.
 */
package tv.q.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.LogoCandidate
import tv.q.player.data.model.VodItem

@Dao
interface CatalogDao {
    // ── Live TV / categories ─────────────────────────────────────────────
    @Query("SELECT * FROM channel_categories WHERE playlistId=:playlistId AND kind=:kind ORDER BY name COLLATE NOCASE")
    fun observeCategories(playlistId: String, kind: String): Flow<List<CategoryEntity>>

    /**
     * Same as the kind-filtered overload above but returns categories of every kind in the
     * playlist, still sorted by name ignoring case.
     */
    @Query("SELECT * FROM channel_categories WHERE playlistId=:playlistId ORDER BY name COLLATE NOCASE")
    fun observeCategories(playlistId: String): Flow<List<CategoryEntity>>

    /**
     * No ORDER BY, so row order is whatever SQLite returns; callers needing a stable order must
     * sort.
     */
    @Query("SELECT * FROM channel_categories WHERE playlistId=:playlistId AND kind=:kind")
    suspend fun categories(playlistId: String, kind: String): List<CategoryEntity>

    /**
     * REPLACE deletes any row with a clashing primary key and inserts the new one, so for a
     * repeated id only the last version is kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(items: List<CategoryEntity>)

    /**
     * Removes categories of every kind; channel and vod rows stay, but they drop out of the
     * queries that inner-join on channel_categories until matching categories return.
     */
    @Query("DELETE FROM channel_categories WHERE playlistId=:playlistId")
    suspend fun clearCategories(playlistId: String)

    // ── Channels ─────────────────────────────────────────────────────────
    @Query("""SELECT channels.* FROM channels
        JOIN channel_categories ON channel_categories.id=channels.groupId
        WHERE channels.playlistId=:playlistId AND channels.groupId NOT IN (:excluded)
          AND (:skipAdult = 0 OR channel_categories.isAdult = 0)
        ORDER BY channels.sortIndex, channels.name LIMIT :limit""")
    /**
     * The inner join means channels whose groupId has no category row never appear. excluded
     * filters by groupId, and skipAdult true is bound as 1, keeping only categories with isAdult
     * 0.
     */
    fun observeVisibleChannelsLimited(
        playlistId: String,
        excluded: List<String>,
        skipAdult: Boolean,
        limit: Int,
    ): Flow<List<ChannelEntity>>

    /**
     * No category join here, so neither exclusion nor adult filtering applies; name breaks ties
     * between equal sortIndex values.
     */
    @Query("""SELECT channels.* FROM channels WHERE channels.playlistId=:playlistId AND channels.groupId=:categoryId
        ORDER BY channels.sortIndex, channels.name LIMIT :limit""")
    fun observeChannelsInCategory(playlistId: String, categoryId: String, limit: Int): Flow<List<ChannelEntity>>

    /**
     * Same filter and order as the limited form, without LIMIT, so the Flow carries the whole
     * category.
     */
    @Query("""SELECT channels.* FROM channels WHERE channels.playlistId=:playlistId AND channels.groupId=:categoryId
        ORDER BY channels.sortIndex, channels.name""")
    fun observeChannelsInCategoryAll(playlistId: String, categoryId: String): Flow<List<ChannelEntity>>

    /**
     * One-shot twin of observeChannelsInCategory with the same order and limit.
     */
    @Query("""SELECT channels.* FROM channels WHERE channels.playlistId=:playlistId AND channels.groupId=:categoryId
        ORDER BY channels.sortIndex, channels.name LIMIT :limit""")
    suspend fun channelsInCategory(playlistId: String, categoryId: String, limit: Int): List<ChannelEntity>

    /**
     * Same rows as observeChannelsInCategoryAll but read once, with group matched against groupId.
     */
    @Query("SELECT * FROM channels WHERE playlistId=:playlistId AND groupId=:group ORDER BY sortIndex, name")
    suspend fun channelsInGroup(playlistId: String, group: String): List<ChannelEntity>

    /**
     * SQLite treats a negative LIMIT as no limit, so passing -1 returns every channel of the
     * playlist.
     */
    @Query("SELECT * FROM channels WHERE playlistId=:playlistId ORDER BY sortIndex, name LIMIT :limit")
    fun observeChannelsLimited(playlistId: String, limit: Int): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE playlistId=:playlistId ORDER BY sortIndex, name LIMIT :limit")
    suspend fun channelsLimited(playlistId: String, limit: Int): List<ChannelEntity>

    /**
     * No ORDER BY, so the order of emitted channels is unspecified.
     */
    @Query("SELECT * FROM channels WHERE playlistId=:playlistId")
    fun observeAllChannels(playlistId: String): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE playlistId=:playlistId")
    suspend fun channels(playlistId: String): List<ChannelEntity>

    /**
     * Reads only three columns into ChannelTvgRef instead of whole channel rows.
     */
    @Query("SELECT id, streamId, epgTvgId FROM channels WHERE playlistId=:playlistId")
    suspend fun channelTvgPairs(playlistId: String): List<ChannelTvgRef>

    /**
     * DISTINCT applies to the logo and groupId pair, so one logo shared by two groups yields two
     * candidates.
     */
    @Query("SELECT DISTINCT logo, groupId FROM channels WHERE playlistId=:playlistId AND logo<>''")
    fun observeLogoCandidates(playlistId: String): Flow<List<LogoCandidate>>

    /**
     * Deletes channels only; categories stay until clearCategories runs.
     */
    @Query("DELETE FROM channels WHERE playlistId=:playlistId")
    suspend fun clearChannels(playlistId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChannels(items: List<ChannelEntity>)

    /**
     * The inner join on favourite_items with type 'channel' keeps only favourited channels; order
     * is the favourite's sortIndex first, then the channel's own sortIndex and name for ties.
     */
    @Query("""SELECT channels.* FROM channels
        JOIN favourite_items ON favourite_items.playlistId=channels.playlistId AND favourite_items.type='channel' AND favourite_items.itemId=channels.id
        WHERE channels.playlistId=:playlistId ORDER BY favourite_items.sortIndex, channels.sortIndex, channels.name LIMIT :limit""")
    fun observeFavouriteChannels(playlistId: String, limit: Int): Flow<List<ChannelEntity>>

    /**
     * Unlimited form of the query above, with the same join and order.
     */
    @Query("""SELECT channels.* FROM channels
        JOIN favourite_items ON favourite_items.playlistId=channels.playlistId AND favourite_items.type='channel' AND favourite_items.itemId=channels.id
        WHERE channels.playlistId=:playlistId ORDER BY favourite_items.sortIndex, channels.sortIndex, channels.name""")
    fun observeFavouriteChannelsAll(playlistId: String): Flow<List<ChannelEntity>>

    /**
     * A personal favourite matches a channel by itemId and also by exact, case-sensitive equality
     * between its categoryName and the name of the channel's live category, so a favourite whose
     * categoryName differs from the current name drops out. This join does not compare playlistId;
     * the playlist is fixed only through channels.playlistId, and only categories listed in
     * categoryIds are kept.
     */
    @Query("""SELECT channels.* FROM channels
        JOIN personal_favourite_items ON personal_favourite_items.type='channel' AND personal_favourite_items.itemId=channels.id
        JOIN channel_categories ON channel_categories.id=channels.groupId AND channel_categories.kind='live' COLLATE NOCASE AND channel_categories.name=personal_favourite_items.categoryName COLLATE BINARY
        WHERE channels.playlistId=:playlistId AND channel_categories.id IN (:categoryIds)
        ORDER BY personal_favourite_items.sortIndex, channels.sortIndex, channels.name""")
    fun observePersonalFavouriteChannels(playlistId: String, categoryIds: List<String>): Flow<List<ChannelEntity>>

    /**
     * Returns null when no channel has this id.
     */
    @Query("SELECT * FROM channels WHERE id=:id")
    suspend fun channel(id: String): ChannelEntity?

    @Query("""SELECT channels.* FROM channels
        WHERE channels.playlistId=:playlistId
          AND channels.name LIKE '%' || :q || '%' ESCAPE '\'
        ORDER BY channels.sortIndex, channels.name LIMIT -1 OFFSET :offset""")
    /**
     * q sits between % wildcards with backslash as the escape character, so a literal % or _ in q
     * must be preceded by a backslash to match itself. LIMIT -1 means no cap, so offset only skips
     * rows; e.g. offset 50 returns every match after the first 50.
     */
    suspend fun searchChannels(playlistId: String, q: String, offset: Int = 0): List<ChannelEntity>

    /**
     * Result order is not tied to the order of ids, and ids with no row are simply absent.
     */
    @Query("SELECT * FROM channels WHERE id IN (:ids)")
    suspend fun channelsByIds(ids: List<String>): List<ChannelEntity>

    // ── VOD ──────────────────────────────────────────────────────────────
    @Query("""SELECT vod.* FROM vod
        JOIN channel_categories ON channel_categories.id=vod.categoryId
        WHERE vod.playlistId=:playlistId AND vod.kind=:kind AND vod.categoryId NOT IN (:excluded)
          AND (:skipAdult = 0 OR channel_categories.isAdult = 0)
        ORDER BY vod.addedAt DESC, vod.name COLLATE NOCASE LIMIT :limit""")
    /**
     * As with visible channels, the inner join drops items whose categoryId has no category row;
     * newest addedAt comes first, with the name, ignoring case, breaking ties.
     */
    fun observeVisibleHomeVod(
        playlistId: String,
        kind: String,
        excluded: List<String>,
        skipAdult: Boolean,
        limit: Int,
    ): Flow<List<VodEntity>>

    /**
     * Category view without adult or exclusion filters, in the same newest-first order.
     */
    @Query("""SELECT vod.* FROM vod WHERE vod.playlistId=:playlistId AND vod.kind=:kind AND vod.categoryId=:categoryId
        ORDER BY vod.addedAt DESC, vod.name COLLATE NOCASE LIMIT :limit""")
    fun observeVodInCategory(playlistId: String, kind: String, categoryId: String, limit: Int): Flow<List<VodEntity>>

    /**
     * favourite_items.type is matched to vod.kind, so a favourite counts only under the kind it
     * was saved with; the SQL itself caps the result at 40 rows.
     */
    @Query("""SELECT vod.* FROM vod
        JOIN favourite_items ON favourite_items.playlistId=vod.playlistId AND favourite_items.type=vod.kind AND favourite_items.itemId=vod.id
        WHERE vod.playlistId=:playlistId AND vod.kind=:kind ORDER BY favourite_items.sortIndex, vod.name COLLATE NOCASE LIMIT 40""")
    fun observeFavouriteVod(playlistId: String, kind: String): Flow<List<VodEntity>>

    /**
     * Keeps history rows of the same kind and sourceKey and returns the 20 most recently watched,
     * newest first.
     */
    @Query("""SELECT vod.* FROM vod
        JOIN history_items ON history_items.playlistId=vod.playlistId AND history_items.type=:kind AND history_items.itemId=vod.id
        WHERE vod.playlistId=:playlistId AND vod.kind=:kind AND history_items.sourceKey=:sourceKey ORDER BY history_items.WatchedAt DESC LIMIT 20""")
    fun observeHistoryVod(playlistId: String, kind: String, sourceKey: String): Flow<List<VodEntity>>

    /**
     * Matches q in name or plot with the same escaping rule as searchChannels; there is no kind
     * filter and no limit, so every match in the playlist is returned.
     */
    @Query("""SELECT vod.* FROM vod
        WHERE vod.playlistId=:playlistId
          AND (vod.name LIKE '%' || :q || '%' ESCAPE '\' OR vod.plot LIKE '%' || :q || '%' ESCAPE '\')
        ORDER BY vod.name COLLATE NOCASE""")
    suspend fun searchVod(playlistId: String, q: String): List<VodEntity>

    /**
     * Paged form: limit and offset pick a window, e.g. limit 30 and offset 60 give matches 61 to
     * 90 in name order.
     */
    @Query("""SELECT vod.* FROM vod
        WHERE vod.playlistId=:playlistId AND vod.kind=:kind
          AND (vod.name LIKE '%' || :q || '%' ESCAPE '\' OR vod.plot LIKE '%' || :q || '%' ESCAPE '\')
        ORDER BY vod.name COLLATE NOCASE LIMIT :limit OFFSET :offset""")
    suspend fun searchVodKind(playlistId: String, kind: String, q: String, limit: Int, offset: Int = 0): List<VodEntity>

    /**
     * Alphabetical ignoring case, unlike the newest-first order of the home and category queries.
     */
    @Query("SELECT vod.* FROM vod WHERE vod.playlistId=:playlistId AND vod.kind=:kind ORDER BY vod.name COLLATE NOCASE LIMIT :limit")
    fun observeVodLimited(playlistId: String, kind: String, limit: Int): Flow<List<VodEntity>>

    @Query("SELECT vod.* FROM vod WHERE vod.playlistId=:playlistId AND vod.kind=:kind ORDER BY vod.name COLLATE NOCASE")
    suspend fun vod(playlistId: String, kind: String): List<VodEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM vod WHERE id=:id")
    suspend fun vodById(id: String): VodEntity?

    @Query("SELECT id FROM vod WHERE playlistId=:playlistId")
    suspend fun vodIds(playlistId: String): List<String>

    /**
     * Reads only these seven columns for merging; the other fields of each VodEntity are not
     * loaded from the row.
     */
    @Query("SELECT id, name, kind, categoryId, tmdbId, poster, number FROM vod WHERE playlistId=:playlistId AND kind=:kind")
    suspend fun vodForMerge(playlistId: String, kind: String): List<VodMergeRow>

    /**
     * IGNORE skips rows whose primary key already exists and leaves the stored row untouched,
     * unlike upsertVod, which replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertVod(items: List<VodEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVod(items: List<VodEntity>)

    @Update
    suspend fun updateVod(item: VodEntity)

    @Update
    suspend fun updateVod(items: List<VodEntity>)

    /**
     * Rewrites only the detail columns of one item, leaving name, category and ordering fields as
     * they are; an unknown id updates nothing.
     */
    @Query("UPDATE vod SET plot=:plot, genre=:genre, duration=:duration, poster=:poster, backdrop=:backdrop, rating=:rating, year=:year, trailer=:trailer WHERE id=:id")
    suspend fun updateVodDetails(id: String, plot: String, genre: String, duration: String, poster: String, backdrop: String, rating: String, year: String, trailer: String)

    /**
     * Removes VOD of every kind for the playlist; episodes are cleared separately by
     * clearEpisodes.
     */
    @Query("DELETE FROM vod WHERE playlistId=:playlistId")
    suspend fun clearVod(playlistId: String)

    @Query("DELETE FROM vod WHERE id IN (:ids)")
    suspend fun deleteVodIds(ids: List<String>)

    // ── Series episodes ──────────────────────────────────────────────────
    @Query("SELECT * FROM episodes WHERE seriesId=:seriesId ORDER BY season, episode")
    fun observeEpisodes(seriesId: String): Flow<List<EpisodeEntity>>

    /**
     * One-shot list in season order, then episode order.
     */
    @Query("SELECT * FROM episodes WHERE seriesId=:seriesId ORDER BY season, episode")
    suspend fun episodes(seriesId: String): List<EpisodeEntity>

    @Query("SELECT * FROM episodes WHERE id=:id")
    suspend fun episode(id: String): EpisodeEntity?

    @Query("SELECT * FROM episodes WHERE id IN (:ids)")
    suspend fun episodesByIds(ids: List<String>): List<EpisodeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEpisodes(items: List<EpisodeEntity>)

    /**
     * seriesId in the WHERE clause keeps a delete from touching another series' episodes even when
     * ids overlap.
     */
    @Query("DELETE FROM episodes WHERE seriesId=:seriesId AND id IN (:ids)")
    suspend fun deleteEpisodeIds(seriesId: String, ids: List<String>)

    /**
     * Clears episodes by playlistId, across every series of the playlist.
     */
    @Query("DELETE FROM episodes WHERE playlistId=:playlistId")
    suspend fun clearEpisodes(playlistId: String)

    // Upserts the given episodes and removes stored ones of the series that are no longer present.
    @Transaction
    suspend fun mergeEpisodes(seriesId: String, items: List<EpisodeEntity>) {
        // If any item belongs to another series, require throws IllegalArgumentException before
        // anything is written.
        require(items.all { it.seriesId == seriesId })
        // A HashSet gives constant-time lookups in the filter below.
        val keepIds = items.mapTo(HashSet()) { it.id }
        // Stale ids come from the stored rows before the upserts, so a newly added episode is
        // never deleted; e.g. stored e1,e2,e3 and items e2,e4 give stale e1,e3.
        val staleIds = episodes(seriesId).map { it.id }.filter { it !in keepIds }
        // Upserts in chunks of 400; 1000 items become calls of 400, 400 and 200.
        items.chunked(400).forEach { upsertEpisodes(it) }
        // Each delete gets an IN list of at most 400 ids.
        staleIds.chunked(400).forEach { deleteEpisodeIds(seriesId, it) }
    }

    // ── Transactions + Facts ─────────────────────────────────────────────

    @Transaction
    suspend fun replaceLive(playlistId: String, cats: List<CategoryEntity>, channels: List<ChannelEntity>) {
        // clearCategories has no kind filter, so categories of every kind in the playlist are
        // removed, not only live ones; running inside one transaction, observers see either the
        // old set or the new one.
        clearCategories(playlistId); clearChannels(playlistId)
        // With empty lists chunked yields no batches, so the playlist is left with no categories
        // or channels.
        cats.chunked(400).forEach { upsertCategories(it) }; channels.chunked(400).forEach { upsertChannels(it) }
    }

    /**
     * The LEFT JOIN keeps categories with no channels, counted as 0 because COUNT(channels.id)
     * skips nulls; groups are ranked by count, then by name ignoring case.
     */
    @Query("SELECT channel_categories.kind AS kind, channel_categories.name AS name, channel_categories.id AS categoryId, COUNT(channels.id) AS itemCount FROM channel_categories LEFT JOIN channels ON channels.groupId=channel_categories.id WHERE channel_categories.playlistId=:playlistId AND channel_categories.kind=:kind GROUP BY channel_categories.id ORDER BY itemCount DESC, channel_categories.name COLLATE NOCASE LIMIT :limit")
    suspend fun topLiveCategories(playlistId: String, kind: String, limit: Int): List<CategoryStat>

    /**
     * Unlike the live version, the inner join drops categories with no items, and the category
     * kind must equal both vod.kind and the kind argument; e.g. counts 12, 12 and 5 put the two
     * 12s first, ordered by name.
     */
    @Query("SELECT vod.kind AS kind, channel_categories.name AS name, channel_categories.id AS categoryId, COUNT(vod.id) AS itemCount FROM channel_categories JOIN vod ON vod.categoryId=channel_categories.id WHERE channel_categories.playlistId=:playlistId AND channel_categories.kind=vod.kind AND vod.kind=:kind GROUP BY channel_categories.id ORDER BY itemCount DESC, channel_categories.name COLLATE NOCASE LIMIT :limit")
    suspend fun topVodCategories(playlistId: String, kind: String, limit: Int): List<CategoryStat>

    // ── Repository reads ─────────────────────────────────────────────────
    /** Categories of one kind as models, in the provider's order. */
    @Query("SELECT id, playlistId, remoteId, name, kind, sortOrder FROM channel_categories WHERE playlistId=:playlistId AND kind=:kind ORDER BY sortOrder, name COLLATE NOCASE")
    fun observeCategoryModels(playlistId: String, kind: String): Flow<List<Category>>

    fun observeLiveCategories(playlistId: String): Flow<List<Category>> = observeCategoryModels(playlistId, "LIVE")
    fun observeVodCategories(playlistId: String): Flow<List<Category>> = observeCategoryModels(playlistId, "MOVIE")
    fun observeSeriesCategories(playlistId: String): Flow<List<Category>> = observeCategoryModels(playlistId, "SERIES")

    /** Distinct logo URLs of the playlist's channels outside the excluded categories. */
    @Query("SELECT DISTINCT logo FROM channels WHERE playlistId=:playlistId AND logo<>'' AND (groupId IS NULL OR groupId NOT IN (:excluded))")
    fun observeChannelLogoUrls(playlistId: String, excluded: List<String>): Flow<List<String>>

    /** Ids of the recently zapped live channels, newest first. */
    @Query("SELECT id FROM zaps WHERE playlistId=:playlistId AND afterKind='LIVE' ORDER BY zappedAt DESC")
    fun observeRecentChannelIds(playlistId: String): Flow<List<String>>

    /** Channels of the playlist outside the excluded categories, for categories of the given kind. */
    @Query("""SELECT channels.* FROM channels
        LEFT JOIN channel_categories ON channel_categories.id=channels.groupId
        WHERE channels.playlistId=:playlistId AND (channel_categories.kind IS NULL OR channel_categories.kind=:kind)
          AND (channels.groupId IS NULL OR channels.groupId NOT IN (:excluded))
        ORDER BY channels.sortIndex, channels.name LIMIT :limit""")
    fun observeChannelsExcluding(playlistId: String, kind: String, excluded: List<String>, limit: Int): Flow<List<ChannelEntity>>

    /** VOD of one kind, in one category or (null) all, newest first. */
    @Query("""SELECT * FROM vod WHERE playlistId=:playlistId AND kind=:kind AND (:categoryId IS NULL OR categoryId=:categoryId)
        ORDER BY addedAt DESC, name COLLATE NOCASE LIMIT :limit""")
    fun observeVod(playlistId: String, kind: String, categoryId: String?, limit: Int): Flow<List<VodEntity>>

    /** Channels of the playlist as models: filter "ALL" gives every channel, otherwise one category. */
    @Query("""SELECT id, playlistId, streamId AS remoteId, name, logo, groupTitle, groupId AS categoryId, streamUrl,
        epgTvgId AS tvgId, catchupType, catchupDays, catchupSource, tvArchive, tvArchiveDuration, isAdult, sortIndex AS number
        FROM channels WHERE playlistId=:playlistId AND (:filter='ALL' OR groupId=:filter) ORDER BY sortIndex, name LIMIT :limit""")
    fun observeChannels(playlistId: String, filter: String, limit: Int): Flow<List<Channel>>

    /** VOD of one kind as models, newest first. */
    @Query("""SELECT id, playlistId, remoteId, name, poster, backdrop, plot, year, rating, duration, genre, categoryId,
        streamUrl, extension, kind, trailer AS youtubeTrailer, addedAt
        FROM vod WHERE playlistId=:playlistId AND kind=:kind ORDER BY addedAt DESC, name COLLATE NOCASE LIMIT :limit""")
    fun observeVodByKind(playlistId: String, kind: String, limit: Int): Flow<List<VodItem>>

    fun observeVodsLimited(playlistId: String, limit: Int): Flow<List<VodEntity>> = observeVod(playlistId, "MOVIE", null, limit)
    fun observeSeriesLimited(playlistId: String, limit: Int): Flow<List<SeriesEntity>> = observeVod(playlistId, "SERIES", null, limit)

    @Query("SELECT * FROM vod WHERE id=:id AND kind='SERIES'")
    suspend fun seriesById(id: String): SeriesEntity?

    /** Guide rows of the given channels that overlap the window, per channel in start order. */
    @Query("""SELECT * FROM epg_programmes WHERE channelId IN (:channelIds) AND startMs < :endMs AND endMs > :startMs
        ORDER BY channelId, startMs LIMIT :limit""")
    suspend fun programmesForChannels(channelIds: List<String>, startMs: Long, endMs: Long, limit: Int): List<EpgEntity>

    /** One page of 40 channels whose name matches a LIKE pattern with backslash escapes. */
    @Query("""SELECT * FROM channels WHERE playlistId=:playlistId AND name LIKE :pattern ESCAPE '\'
        ORDER BY sortIndex, name LIMIT 40 OFFSET :offset""")
    suspend fun searchChannelPage(playlistId: String, pattern: String, offset: Int): List<ChannelEntity>

    /** One page of 50 programmes not yet ended whose title matches a LIKE pattern. */
    @Query("""SELECT * FROM epg_programmes WHERE playlistId=:playlistId AND endMs > :now AND title LIKE :pattern ESCAPE '\'
        ORDER BY startMs LIMIT 50 OFFSET :offset""")
    suspend fun searchProgrammePage(playlistId: String, pattern: String, now: Long, offset: Int): List<EpgEntity>
}
