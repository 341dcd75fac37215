/*
 * Runs repository work on the IO dispatcher over DAOs for playlists, catalog, EPG and library,
 * plus the settings store. Channel lookups are limited to the playlist that is currently active.
 * Demo seeding builds a fixed pack and either refreshes or inserts the "demo" playlist, then
 * activates it and sets the seeding and onboarding flags. Adding an Xtream source fills its
 * content through the remote client first, then saves the playlist row inactive and activates it
 * only afterwards, so a failed fill never becomes the active source.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.EpgDao
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.demo.DemoCatalog

/**
 * Data layer over the playlist, catalog, EPG and library DAOs plus the
 * settings store. Queries and mutations run on the IO dispatcher.
 */
class QRepository(
    private val settings: SettingsStore,
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
    private val epg: EpgDao,
    private val library: LibraryDao,
) {
    /** Up to [limit] channels of a category in the active playlist; empty when none is active. */
    suspend fun channelsInCategory(categoryId: String, limit: Int): List<Channel> =
        withContext(Dispatchers.IO) {
            // When no playlist is active, the catalog is never queried and the result is an empty
            // list.
            val pl = playlists.active() ?: return@withContext emptyList()
            // Rows are limited to the active playlist's id and converted to the Channel model, and
            // limit is passed through unchanged.
            catalog.channelsInCategory(pl.id, categoryId, limit).map { it.toModel() }
        }

        /* --- demo seeding ---------------------------------------------------------
     * Refreshes the demo source if it already exists, otherwise inserts it,
     * then activates it and marks demo seeding and onboarding as done. */

        suspend fun seedDemo() = withContext(Dispatchers.IO) {
            val pack = DemoCatalog.build()
            // The demo playlist always uses the fixed id "demo", so repeat calls find the same row
            // and take the refresh branch.
            val existing = playlists.byId("demo")
            if (existing != null) {
                // VOD, episodes and EPG are cleared before the new pack is upserted, so entries
                // dropped from the pack do not survive a refresh.
                catalog.replaceLive(existing.id, pack.categories, pack.channels)
                catalog.clearVod(existing.id)
                catalog.clearEpisodes(existing.id)
                catalog.upsertVod(pack.vod)
                catalog.upsertEpisodes(pack.seriesEpisodes)
                epg.clear(existing.id); epg.upsert(pack.epg)
                // Copying the existing row keeps its id and active flag, and only the name and
                // update time change.
                playlists.upsert(existing.copy(name = pack.playlist.name, lastUpdated = System.currentTimeMillis()))
            } else {
                // Seed the demo row as inactive; it is activated below.
                playlists.upsert(pack.playlist.copy(active = false))
                catalog.upsertCategories(pack.categories)
                catalog.upsertChannels(pack.channels)
                catalog.upsertVod(pack.vod)
                catalog.upsertEpisodes(pack.seriesEpisodes)
                epg.upsert(pack.epg)
            }
            // Demo watch progress on the first movie.
            val oppy = pack.vod.first { it.kind == "MOVIE" }
            // first throws if the pack holds no MOVIE. The seeded position of 480,000 of 600,000
            // ms leaves that movie eight minutes into ten, which is 80% watched.
            library.upsertProgress(
                ProgressEntity(
                    id = oppy.id, kind = "MOVIE", positionMs = 480_000, durationMs = 600_000,
                    updatedAt = System.currentTimeMillis(),
                    name = oppy.name, poster = oppy.poster, streamUrl = oppy.streamUrl,
                )
            )
            // Activation runs only after all demo data is written, in both branches.
            activate("demo")
            settings.markDemoSeeded()
            settings.markOnboardingComplete()
        }

    /** Add an Xtream source; returns the playlist id. */
    suspend fun addXtream(name: String, server: String, username: String, password: String, userAgent: String, makeActive: Boolean = true): String =
        withContext(Dispatchers.IO) {
            // The id comes only from server and username, so the same pair always gives the same
            // id. A hash of -1 prints as "ffffffff" with either formatting, which gives
            // "xt_ffffffff_ffffffff".
            val id = "xt_" + Integer.toHexString(server.hashCode()) + "_" + (username.hashCode()).toUInt().toString(16)
            val headers = """{"User-Agent":"$userAgent","Accept":"*/*"}"""
            val xt = tv.q.player.data.remote.XtreamClient(
                tv.q.player.data.remote.XtreamClient.Creds(server, username, password, userAgent)
            )
            // Content is filled under the new id before any playlist row for it is written, and
            // totalsUsed picks the branch below.
            val totals = xt.populate(id)
            if (!totals.totalsUsed) {
                // Without channel totals the source is saved inactive as a
                // fallback and the add fails.
                persistPlaylist(
                    Playlist(
                        id = id,
                        name = name,
                        type = Playlist.TYPE_XTREAM_FALLBACK,
                        server = server,
                        username = username,
                        password = password,
                        userAgent = userAgent,
                        headers = headers,
                        lastUpdated = System.currentTimeMillis(),
                        active = false,
                    )
                )
                // The fallback row stays saved, and the caller gets the client's debug flow as the
                // exception message.
                throw IllegalStateException(xt.debug.flow)
            }
            // The row is saved inactive so that it becomes active only through activate when
            // makeActive is true. When makeActive is false, the source stays inactive.
            persistPlaylist(
                Playlist(
                    id = id, name = name, type = Playlist.TYPE_XTREAM,
                    server = server, username = username, password = password, userAgent = userAgent,
                    headers = headers, lastUpdated = System.currentTimeMillis(),
                    active = false,
                )
            )
            if (makeActive) activate(id)
            id
        }
}
