/*
 * Checks and applies user edits to a saved playlist row. Each edit returns a modified copy and
 * never changes the old row. The Xtream and M3U builders first check their preconditions. They
 * then compare the new values with the old row to decide which cached state to reset, such as
 * refresh time, expiry, connection limit, EPG URL and manual-server choices. `forSave` and
 * `sourceChanged` compare two finished rows in the same way.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.remote.xtream.XtreamUrls
import java.net.URI

/** Small playlist-editing policy. */
object PlaylistEdit {
    /** Short visible label that never exposes stream credentials or playlist paths. */
    fun displayHost(url: String?): String = runCatching {
        // A URL with a scheme and host yields only the host name, dropping port, path, query and
        // credentials. Text with no authority part gives a null host, and malformed text throws.
        // Both cases end in "Source saved".
        URI(url.orEmpty().trim()).host
            ?.takeIf { it.isNotBlank() }
    }.getOrNull() ?: "Source saved"

    /** Whether an edited Xtream source has all values required before saving. */
    fun validXtream(server: String, user: String, password: String): Boolean =
        server.isNotBlank() && user.isNotBlank() && password.isNotBlank()

    /** Whether an edited M3U source has a playlist URL before saving. */
    fun validM3u(url: String): Boolean {
        // Only blankness is checked; the URL's format is not.
        return url.isNotBlank()
    }

    /** Builds an editable Xtream copy and decides whether remote entitlement/catalogue is stale. */
    fun xtream(
        old: PlaylistEntity,
        name: String,
        server: String,
        user: String,
        password: String,
    ): PlaylistEntity {
        // Throws `IllegalArgumentException` for a non-Xtream row or a blank field, so callers must
        // call `validXtream` first.
        require(old.type == "XTREAM" && validXtream(server, user, password))
        val normalizedServer = XtreamUrls.normalizeServer(server)
        // The server is compared after normalising and the user after trimming, but the password
        // is compared exactly as typed.
        val sourceChanged = normalizedServer != old.server ||
            user.trim() != old.username ||
            password != old.password
        // Manual servers are cleared only when the base server differs, so an edit that changes
        // only the part `ManualServers.base` ignores keeps them.
        val serverChanged = logicalServerChanged(old.server, normalizedServer)
        // When the source changes, the refresh time and expiry become 0 and the connection limit
        // becomes 1 until the next refresh restores them.
        return old.copy(
            name = name.trim().ifBlank { old.name },
            server = normalizedServer,
            username = user.trim(),
            password = password,
            epgUrl = if (sourceChanged) {
                // A changed source rebuilds the EPG URL from the new credentials.
                XtreamUrls.xmltv(normalizedServer, user.trim(), password)
            } else {
                old.epgUrl
            },
            lastRefreshedAt = if (sourceChanged) 0 else old.lastRefreshedAt,
            expiresAtMs = if (sourceChanged) 0 else old.expiresAtMs,
            maxConnections = if (sourceChanged) 1 else old.maxConnections,
            manualServersJson = if (serverChanged) "" else old.manualServersJson,
            preferredServer = if (serverChanged) "" else old.preferredServer,
        )
    }

    /** Builds an editable M3U copy and resets the refresh time only when its fetch source changes. */
    fun m3u(old: PlaylistEntity, name: String, url: String, epg: String): PlaylistEntity {
        // Throws unless the row is M3U and the URL is non-blank.
        require(old.type == "M3U" && validM3u(url))
        val normalizedUrl = url.trim()
        val normalizedEpg = epg.trim()
        // The blank EPG value is turned into null before comparing, so a stored null EPG and an
        // empty field count as unchanged.
        val sourceChanged = normalizedUrl != old.m3uUrl ||
            (normalizedEpg.ifBlank { null } != old.epgUrl)
        return old.copy(
            name = name.trim().ifBlank { old.name },
            m3uUrl = normalizedUrl,
            epgUrl = normalizedEpg.ifBlank { null },
            lastRefreshedAt = if (sourceChanged) 0 else old.lastRefreshedAt,
        )
    }

    /**
     * Two nulls count as equal; null against a server counts as a change.
     */
    private fun logicalServerChanged(old: String?, current: String?): Boolean =
        old?.let { ManualServers.base(it) } != current?.let { ManualServers.base(it) }

    /**
     * Produces the row the UI inserts. Manual-server preferences never leak across servers.
     */
    fun forSave(old: PlaylistEntity, edited: PlaylistEntity): PlaylistEntity {
        // Non-Xtream rows have no manual-server state, so they pass through unchanged.
        if (old.type != "XTREAM") return edited
        // The edited server is compared as stored, without normalisation.
        val serverChanged = logicalServerChanged(old.server, edited.server)
        // Only a genuinely different server invalidates manual preferences.
        return edited.copy(
            manualServersJson = if (serverChanged) "" else old.manualServersJson,
            preferredServer = if (serverChanged) "" else old.preferredServer,
        )
    }

    /** True only for fields that change where the client authenticates or which EPG it downloads. */
    fun sourceChanged(old: PlaylistEntity, updated: PlaylistEntity): Boolean =
        old.server != updated.server ||
            old.username != updated.username ||
            old.password != updated.password ||
            old.m3uUrl != updated.m3uUrl ||
            old.epgUrl != updated.epgUrl
}
