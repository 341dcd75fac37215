/*
 * Adds, removes or prefers a manual server on an XTREAM playlist, saves the re-encoded list and
 * refreshes routing. Any rejected input returns false before anything is saved.
 */
package tv.q.player.data.repo

import tv.q.player.player.PlaylistRouting

internal class ChangeManualServerLambda(
    private val repository: QRepository,
    private val id: String,
    private val base: String,
    private val action: String,
    private val label: String,
) {



    suspend fun invoke(): Boolean {
        val p = repository.playlists.byId(id) ?: return false
        if (p.type != "XTREAM") return false
        // A null from ManualServers.base rejects the request.
        val b = ManualServers.base(base) ?: return false
        var list = ManualServers.all(p)
        when (action) {
            "add" -> {
                // An add is refused for a blank label, for a list that already holds 16 servers,
                // or for a base that is already listed.
                if (label.isBlank() || list.size >= 16) return false
                if (list.any { it.base == b }) return false
                // The label is trimmed and cut to 80 characters.
                list = list + ManualServer(label.trim().take(80), b)
            }
            "remove" -> { list = list.filter { it.base != b }; if (list.isEmpty()) return false }
            "prefer" -> { if (list.none { it.base == b }) return false }
            else -> return false
        }
        repository.playlists.upsert(p.copy(
            manualServersJson = ManualServers.encode(list),
            // keeps the current preference only if its server is still listed, else ""
            preferredServer = if (action == "prefer") b else p.preferredServer.takeIf { pv -> list.any { it.base == pv } }.orEmpty(),
        ))
        // refresh routing with the updated playlists
        PlaylistRouting.update(repository.playlists.all())
        return true
    }
}
