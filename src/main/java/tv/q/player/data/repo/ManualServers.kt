/*
 * Normalises user-entered server base URLs, stores lists of them as a JSON array of label/base
 * objects, and reads them back deduplicated and capped. The all function chooses which servers an
 * XTREAM playlist should try: its decoded manual list, else its own server run through the same
 * normalisation.
 */
package tv.q.player.data.repo

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import tv.q.player.data.local.PlaylistEntity

/**
 * Canonical base-URL contract for manual servers, decoded from the playlist's JSON column.
 */
object ManualServers {

    /** Normalise + validate: absolute http(s), no user-info/query/fragment; trailing '/'
     * trimmed. Any other scheme written with `://` returns null instead of being mis-prefixed
     * to `http://<scheme>://…`. A missing scheme (e.g. `example.com/api`, no `://`) defaults
     * to http. Null if unusable. */
    fun base(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.contains("://") &&
            !trimmed.startsWith("http://", true) && !trimmed.startsWith("https://", true)
        ) return null
        val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
        val url = withScheme.toHttpUrlOrNull() ?: return null
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        if (url.query != null || url.fragment != null) return null
        return url.toString().trimEnd('/')
    }

    /** Decode the durable [PlaylistEntity.manualServersJson]; invalid entries dropped, dedup by base. */
    fun decode(raw: String): List<ManualServer> = runCatching {
        // Any exception, such as a missing label or base key or a non-object element, abandons the
        // whole parse and yields an empty list; only entries whose base fails base() are skipped
        // one by one.
        Json.parseToJsonElement(raw).jsonArray.mapNotNull { el ->
            val o = el.jsonObject
            val b = base(o["base"]!!.jsonPrimitive.content) ?: return@mapNotNull null
            // Labels are cut to LABEL_MAX characters. Among duplicate bases the first entry is
            // kept, and at most MAX entries remain.
            ManualServer(o["label"]!!.jsonPrimitive.content.take(LABEL_MAX), b)
        }.distinctBy { it.base }.take(MAX)
    }.getOrDefault(emptyList())

    fun encode(servers: List<ManualServer>): String = buildJsonArray {
        servers.forEach { s ->
            add(buildJsonObject { put("label", s.label); put("base", s.base) })
        }
    }.toString()

    /** Candidate servers: the decoded manual list, else the original single server. */
    fun all(p: PlaylistEntity): List<ManualServer> {
        if (p.type != "XTREAM") return emptyList()
        val decoded = decode(p.manualServersJson)
        if (decoded.isNotEmpty()) return decoded
        // Null if server is null or fails base().
        val original = p.server?.let(::base)?.let { ManualServer("Original", it) }
        return listOfNotNull(original)
    }

    private const val MAX = 16
    private const val LABEL_MAX = 80
}
