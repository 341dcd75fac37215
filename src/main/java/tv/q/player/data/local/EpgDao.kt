/*
 * Room data-access interface for the epg_programmes table, covering writes, per-channel lookups,
 * guide-window reads, pruning and search. Writes go through mergeBatch, which reads the stored
 * rows and lets EpgWritePlan split the input into inserts and updates, or through replacePlaylist,
 * which wipes a playlist and reloads it. Reads match a channel either by channelId or by its tvg
 * key. When a row's channelTvgId is empty, it falls back to channelId. Time filters use half-open
 * overlap tests on startMs and endMs.
 */
package tv.q.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.q.player.data.epg.EpgWritePlan
import tv.q.player.data.epg.EpgWrites

@Dao
interface EpgDao {

    /**
     * Used only by mergeBatch, one chunk of ids at a time, so the IN list stays bounded.
     */
    @Query("SELECT * FROM epg_programmes WHERE playlistId = :playlistId AND id IN (:ids)")
    suspend fun existingByIds(playlistId: String, ids: List<String>): List<EpgEntity>

    /**
     * A row whose primary key is already stored is skipped silently instead of failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMissing(items: List<EpgEntity>)

    /**
     * Rows are matched by primary key, and those not yet stored are left unwritten.
     */
    @Update
    suspend fun updateExisting(items: List<EpgEntity>)

    /**
     * The lookup and both writes commit together, so no other write can slip in between reading
     * the existing rows and applying the plan.
     */
    @Transaction
    suspend fun mergeBatch(items: List<EpgEntity>): Int {
        // An empty input returns 0 without touching the database.
        if (items.isEmpty()) return 0
        val playlistId = items.first().playlistId
        // Throws IllegalArgumentException when items span playlists, because existingByIds is
        // filtered by this single playlistId.
        require(items.all { it.playlistId == playlistId })

        val ids = items.map { it.id }.distinct()
        val existing = ArrayList<EpgEntity>()
        // With chunks of 400, each query binds 401 parameters including playlistId, which stays
        // under SQLite's bound-variable limit. For example, 1000 ids run as 400, 400 and 200.
        ids.chunked(400).forEach { chunk ->
            existing.addAll(existingByIds(playlistId, chunk))
        }

        val writes: EpgWrites = EpgWritePlan.make(existing, items)
        if (writes.inserted.isNotEmpty()) insertMissing(writes.inserted)
        if (writes.updated.isNotEmpty()) updateExisting(writes.updated)
        // Counts planned rows, not the rows the database reports as changed.
        return writes.inserted.size + writes.updated.size
    }

    /**
     * REPLACE deletes a stored row with the same id and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(items: List<EpgEntity>)

    @Query("""
        SELECT * FROM epg_programmes
        WHERE (channelId = :channelId OR (channelId IS NULL AND channelTvgId = :tvgId)) AND endMs > :now
        ORDER BY startMs ASC
        LIMIT 1
    """)
    /**
     * Returns the earliest-starting programme that has not ended, which is a future one if nothing
     * airs at now. The tvgId match applies only to rows without a channelId.
     */
    suspend fun now(tvgId: String, channelId: String, now: Long): EpgEntity?

    @Query("""
        SELECT * FROM epg_programmes
        WHERE (channelId = :channelId OR (channelId IS NULL AND channelTvgId = :tvgId)) AND startMs > :now
        ORDER BY startMs ASC
        LIMIT 1
    """)
    /**
     * The comparison is strictly after now, so a programme starting exactly at now is not
     * returned.
     */
    suspend fun next(tvgId: String, channelId: String, now: Long): EpgEntity?

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND startMs < :windowEnd
          AND endMs > :windowStart
        ORDER BY channelId ASC, startMs ASC
    """)
    /**
     * The Flow re-emits whenever the table changes. For a window of 600 to 720, a programme from
     * 570 to 615 is included, and one from 720 to 780 is excluded.
     */
    fun observeWindow(playlistId: String, windowStart: Long, windowEnd: Long): Flow<List<EpgEntity>>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND channelId IN (:channelIds)
          AND startMs < :windowEnd
          AND endMs > :windowStart
        ORDER BY channelId ASC, startMs ASC
    """)
    suspend fun windowForChannelBand(
        playlistId: String,
        channelIds: List<String>,
        windowStart: Long,
        windowEnd: Long
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND ((channelTvgId = '' AND channelId IN (:channelIds)) OR channelTvgId IN (:tvgKeys))
          AND startMs < :windowEnd
          AND endMs > :windowStart
        ORDER BY channelId ASC, startMs ASC
    """)
    /**
     * A row with an empty tvg key is matched by its channelId. Any other row is matched by its tvg
     * key.
     */
    suspend fun windowForChannelKeysBand(
        playlistId: String,
        channelIds: List<String>,
        tvgKeys: List<String>,
        windowStart: Long,
        windowEnd: Long
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND channelId IN (:channelIds)
          AND endMs > :now
        AND id = (
            SELECT p.id FROM epg_programmes p
            WHERE p.playlistId = epg_programmes.playlistId
              AND p.channelId = epg_programmes.channelId
              AND p.endMs > :now
            ORDER BY p.startMs ASC, p.id ASC
            LIMIT 1
        )
    """)
    /**
     * The correlated subquery keeps one row per channel: the not-yet-ended programme with the
     * earliest start, with ties broken by id.
     */
    suspend fun nowForChannelIds(playlistId: String, channelIds: List<String>, now: Long): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND ((channelTvgId = '' AND channelId IN (:channelIds)) OR channelTvgId IN (:tvgKeys))
          AND endMs > :now
        AND id = (
            SELECT p.id FROM epg_programmes p
            WHERE p.playlistId = epg_programmes.playlistId
              AND (
                  (p.channelTvgId = '' AND p.channelId = epg_programmes.channelId)
                  OR (p.channelTvgId != '' AND p.channelTvgId = epg_programmes.channelTvgId)
              )
              AND p.endMs > :now
            ORDER BY
              CASE WHEN p.startMs <= :now THEN 0 ELSE 1 END,
              ABS(p.startMs - :now) ASC,
              p.startMs ASC,
              p.id ASC
            LIMIT 1
        )
    """)
    /**
     * Rows are grouped by tvg key, or by channelId when the key is empty. Already-started
     * programmes win, then the start closest to now. For example, with now at 100 and started rows
     * starting at 60 and 90, the 90 row wins with a distance of 10 against 40. If none has
     * started, a start of 110 beats one of 150.
     */
    suspend fun nowForChannelKeys(
        playlistId: String,
        channelIds: List<String>,
        tvgKeys: List<String>,
        now: Long
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND channelId IN (:channelIds)
          AND startMs >= :now
        ORDER BY startMs ASC, id ASC
        LIMIT :limit
    """)
    /**
     * The limit spans all channels together, not each channel. Unlike next, a start equal to now
     * is included.
     */
    suspend fun nextForChannelIds(
        playlistId: String,
        channelIds: List<String>,
        now: Long,
        limit: Int
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND ((channelTvgId = '' AND channelId IN (:channelIds)) OR channelTvgId IN (:tvgKeys))
          AND startMs >= :now
        ORDER BY startMs ASC, id ASC
        LIMIT :limit
    """)
    suspend fun nextForChannelKeys(
        playlistId: String,
        channelIds: List<String>,
        tvgKeys: List<String>,
        now: Long,
        limit: Int
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND channelId IN (:channelIds)
          AND startMs < :windowEnd
          AND endMs > :windowStart
        ORDER BY channelId ASC, startMs ASC
        LIMIT :limit
    """)
    /**
     * The limit spans all channels. Because rows are sorted by channelId, truncation drops the
     * later channels' rows first.
     */
    suspend fun windowForChannels(
        playlistId: String,
        channelIds: List<String>,
        windowStart: Long,
        windowEnd: Long,
        limit: Int
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND ((channelTvgId = '' AND channelId IN (:channelIds)) OR channelTvgId IN (:tvgKeys))
          AND startMs < :windowEnd
          AND endMs > :windowStart
        ORDER BY channelId ASC, startMs ASC
        LIMIT :limit
    """)
    suspend fun windowForChannelKeys(
        playlistId: String,
        channelIds: List<String>,
        tvgKeys: List<String>,
        windowStart: Long,
        windowEnd: Long,
        limit: Int
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE (channelId = :channelId OR (channelId IS NULL AND channelTvgId = :tvgId))
          AND endMs > :windowStart AND startMs < :windowEnd
        ORDER BY startMs ASC
        LIMIT :limit
    """)
    /**
     * No playlistId filter is applied, so matching rows from every playlist are returned.
     */
    suspend fun windowForChannel(
        tvgId: String,
        channelId: String,
        windowStart: Long,
        windowEnd: Long,
        limit: Int
    ): List<EpgEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE (channelId = :channelId OR (channelId IS NULL AND channelTvgId = :tvgId)) AND startMs > :now
        ORDER BY startMs ASC
        LIMIT 5
    """)
    /**
     * Same match as next, capped at five rows.
     */
    suspend fun upcoming(tvgId: String, channelId: String, now: Long): List<EpgEntity>

    @Query("DELETE FROM epg_programmes WHERE playlistId = :playlistId")
    suspend fun clear(playlistId: String)

    /**
     * Both tests are strict, so a programme ending exactly at windowStart or starting exactly at
     * windowEnd is kept.
     */
    @Query("DELETE FROM epg_programmes WHERE playlistId = :playlistId AND (endMs < :windowStart OR startMs > :windowEnd)")
    suspend fun dropOutsideWindow(playlistId: String, windowStart: Long, windowEnd: Long)

    @Transaction
    suspend fun replacePlaylist(playlistId: String, items: List<EpgEntity>) {
        clear(playlistId)
        // An empty list leaves the playlist with no programmes.
        if (items.isEmpty()) return
        items.chunked(500).forEach { upsert(it) }
    }

    @Query("""
        SELECT * FROM epg_programmes
        WHERE playlistId = :playlistId
          AND endMs > :nowMs
          AND (title LIKE '%' || :q || '%' OR description LIKE '%' || :q || '%')
        ORDER BY startMs ASC
        LIMIT 50 OFFSET :offset
    """)
    /**
     * Only programmes that have not ended are returned, matched by substring on the title or
     * description, in pages of 50 starting at offset.
     */
    suspend fun search(playlistId: String, q: String, nowMs: Long, offset: Int = 0): List<EpgEntity>
}
