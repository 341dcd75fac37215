package tv.q.player.data.remote.m3u

/**
 * A single channel entry inside an M3U playlist.
 *
 * Modeled after the `#EXTINF:<duration> [attr="val" ...], name` format. Only the most commonly
 * seen tags are surfaced as first-class fields; the full attribute map is kept in [extras].
 */
data class M3uEntry(
    val name: String,
    val url: String,
    val durationSec: Double? = null,

    // --- Common attributes ---
    val tvgId: String? = null,
    val tvgName: String? = null,
    val tvgLogo: String? = null,
    val groupTitle: String? = null,

    // --- Catchup / timeshift ---
    val catchup: String? = null,
    val catchupDays: Int? = null,
    val catchupSource: String? = null,
    val timeshift: String? = null,

    // --- Player ---
    val userAgent: String? = null,

    // --- All parsed attributes ---
    val extras: Map<String, String> = emptyMap(),
)
