/*
 * Parser result: header attributes, EPG URL and entries in file order.
 */
package tv.q.player.data.remote.m3u

data class M3uPlaylist(
    val name: String? = null,
    val tvgUrl: String? = null,
    val entries: List<M3uEntry> = emptyList(),
    val headerAttrs: Map<String, String> = emptyMap(),
)
