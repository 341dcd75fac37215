/*
 * Downloads an M3U playlist, parses it, and turns its entries into live categories and channels
 * keyed by the playlist id, then stores them. Categories come from the distinct group titles in
 * first-seen order, and each channel is linked to its category by group name. Storage takes one of
 * two paths: a full source replacement that also records the refresh time and resolved EPG url, or
 * a live-only replace followed by a progress update and, when needed, an EPG url save.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.remote.m3u.M3uParser

class QRepository(
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
) {

    private suspend fun refreshM3u(
        p: PlaylistEntity,
        requireCompleteCatalog: Boolean = false,
        replaceSource: Boolean = false,
    ) {
        val url = p.m3uUrl ?: error("Missing M3U url")
        val text = download(url, p.userAgent)
        val parsed = M3uParser.parse(text)

        // Group titles in order of first appearance, each mapped to its index.
        val groups = linkedMapOf<String, Int>()
        parsed.entries.forEach { e ->
            val g = e.groupTitle?.takeIf { it.isNotBlank() } ?: "All channels"
            // The map's size before insertion is the next index, so the first new group gets 0 and
            // the second gets 1, giving category ids like "<playlistId>-G-0".
            if (!groups.containsKey(g)) groups[g] = groups.size
        }
        val categories = groups.map { (name, idx) ->
            CategoryEntity(
                id = "${p.id}-G-$idx",
                playlistId = p.id,
                sourceId = idx.toString(),
                name = name,
                type = "LIVE",
                sortIndex = idx,
            )
        }
        // Names are unique because they were map keys, so associateBy drops nothing and every
        // channel's group finds its category.
        val catByName = categories.associateBy { it.name }

        val channels = parsed.entries.mapIndexed { i, e ->
            val g = e.groupTitle?.takeIf { it.isNotBlank() } ?: "All channels"
            // timeshiftDays prefers catchupDays, then timeshift parsed as an int, else 0. For
            // example, catchup null with catchupDays 3 still makes hasCatchup true.
            ChannelEntity(
                id = "${p.id}-ch-$i",
                playlistId = p.id,
                sourceId = i.toString(),
                name = e.name,
                logo = e.tvgLogo,
                group = g,
                categoryId = catByName[g]?.id,
                url = e.url,
                epgId = e.tvgId ?: e.tvgName,
                catchupType = e.catchup,
                timeshiftDays = e.catchupDays ?: e.timeshift?.toIntOrNull() ?: 0,
                catchupSource = e.catchupSource,
                hasCatchup = (!e.catchup.isNullOrBlank()) || ((e.catchupDays ?: 0) > 0),
                catchupDays = e.catchupDays ?: 0,
                isAdult = looksAdult(e.groupTitle, e.name),
                sortOrder = i + 1,
            )
        }

        // Only this flag makes an empty parse fail; without it, an empty channel list goes on to
        // storage.
        if (requireCompleteCatalog && channels.isEmpty()) error("Playlist loaded but no live channels")

        val resolvedEpgUrl = p.epgUrl ?: parsed.tvgUrl
        if (replaceSource) {
            replaceSourceCatalog(
                p.copy(epgUrl = resolvedEpgUrl, lastRefreshedAt = System.currentTimeMillis()),
                categories,
                channels,
                emptyList(),
            )
        } else {
            catalog.replaceLive(p.id, categories, channels)
            setProgress("Saving live channels…", current = channels.size)
            // The playlist row is rewritten only when the url came from the file's tvgUrl, so it
            // is non-blank and differs from the stored one.
            if (!resolvedEpgUrl.isNullOrBlank() && resolvedEpgUrl != p.epgUrl) {
                playlists.upsert(p.copy(epgUrl = resolvedEpgUrl))
            }
        }
    }

}
