/*
 * Routes OkHttp requests that belong to XTREAM playlists onto one of the playlist's configured
 * server bases, and retries some requests on other bases when a server fails. update supplies the
 * playlist rows, decorate or innermost installs the interceptor, and open resolves each request's
 * playlist from a Scope tag, from the Owner's remembered id, or from the credentials in its URL.
 * An Owner tag carries state across its requests: the bound source key, the known alias bases, the
 * endpoint that first succeeded and a pending redirect. Once an owner is established, later
 * requests are pinned to that endpoint and refused if that server is removed or redirects
 * elsewhere.
 */
package tv.q.player.player

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.repo.ManualServers
import tv.q.player.data.repo.PlaylistSourceKey

object PlaylistRouting {
    /**
     * Tags a request with its playlist id; a candidate, when given, must be an XTREAM row with
     * that same id, and it is used instead of looking the id up in sources.
     */
    class Scope(val playlistId: String, internal val candidate: PlaylistEntity? = null) {
        init { require(candidate == null || candidate.id == playlistId && candidate.type == "XTREAM") }
    }
    /**
     * Holds mutable routing state shared by a series of requests; open reads and writes it only
     * while route holds this owner's monitor.
     */
    class Owner(
        playlistId: String? = null,
        // Decides whether a result may be committed; the default runs the commit and accepts it.
        val admit: (() -> Unit) -> Boolean = { action -> action(); true }
    ) {
        internal var sourceId = playlistId
        internal var sourceKey: String? = null
        internal var aliases: List<HttpUrl> = emptyList()
        internal var endpoint: HttpUrl? = null
        internal var established = false
        internal var pendingRedirect: HttpUrl? = null
    }
    /**
     * Volatile so that the list swapped in by update is seen by interceptor threads without
     * locking.
     */
    @Volatile private var sources: List<PlaylistEntity> = emptyList()
    fun update(rows: List<PlaylistEntity>) { sources = rows.filter { it.type == "XTREAM" } }
    /**
     * Returns an id only when exactly one playlist matches the prefix; no match or several matches
     * give null.
     */
    fun sourceForMediaId(id: String): String? = sources
        .filter { playlist -> listOf("", "", "", "").any { token -> id.startsWith("${playlist.id}-$token-") } }
        .singleOrNull()?.id
    /**
     * Kept as a single instance so that decorate and innermost can find it and avoid installing it
     * twice.
     */
    private val interceptor = Interceptor { route(it) }
    fun decorate(client: OkHttpClient): OkHttpClient =
        if (client.interceptors.contains(interceptor)) client else client.newBuilder().addInterceptor(interceptor).build()
    // Moves the routing interceptor to the end of the application interceptors.
    fun innermost(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.apply {
        interceptors().removeAll { it === interceptor }
        addInterceptor(interceptor)
    }
    private fun sameOrigin(a: HttpUrl, b: HttpUrl) = a.scheme == b.scheme && a.host == b.host && a.port == b.port
    /**
     * True when the URL has the same origin and its path equals the base path or continues below
     * it after a slash; for example, base /api covers /api and /api/x but not /apix.
     */
    private fun under(url: HttpUrl, base: HttpUrl): Boolean = sameOrigin(url, base) &&
        (url.encodedPath == base.encodedPath.trimEnd(*charArrayOf()) || url.encodedPath.startsWith(base.encodedPath.trimEnd(*charArrayOf()) + "/"))
    private fun matches(url: HttpUrl, p: PlaylistEntity): Boolean {
        val servers = listOfNotNull(p.server?.toHttpUrlOrNull()) + ManualServers.all(p).mapNotNull { it.base.toHttpUrlOrNull() }
        // Bases are tried longest path first, so the more specific base wins when bases nest.
        val base = servers.sortedByDescending { it.encodedPath.length }.firstOrNull { under(url, it) } ?: return false
        // Drops as many segments as the base has non-empty ones; for base /api and
        // /api/live/u/p/1.ts, parts becomes live, u, p, 1.ts.
        val parts = url.pathSegments.drop(base.pathSegments.filter { it.isNotEmpty() }.size)
        return url.queryParameter("username") == p.username && url.queryParameter("password") == p.password ||
            parts.size >= 3 && parts[0] in setOf("live", "movie", "series", "timeshift") &&
            parts[1] == p.username && parts[2] == p.password
    }
    private fun route(chain: Interceptor.Chain): Response {
        val owner = chain.request().tag(Owner::class.java)
        // Requests of the same owner are routed one at a time.
        return if (owner == null) {
            open(chain, null)
        } else {
            synchronized(owner) { open(chain, owner) }
        }
    }
    private fun open(chain: Interceptor.Chain, owner: Owner?): Response {
        val request = chain.request()
        val tagged = request.tag(Scope::class.java)
        val tagCandidate = tagged?.candidate
        // A Scope tag takes precedence over the id the owner remembered from earlier requests.
        val sourceId = request.tag(Scope::class.java)?.playlistId ?: owner?.sourceId
        val p = tagCandidate ?: if (sourceId != null) {
            sources.firstOrNull { it.id == sourceId } ?: throw IOException("Playlist source unavailable")
        } else {
            // Without an id, the URL must match exactly one playlist; if none or several match,
            // the request passes through untouched.
            sources.filter { matches(request.url, it) }.singleOrNull() ?: return chain.proceed(request)
        }
        val sourceKey = PlaylistSourceKey.of(p)
        if (owner?.sourceKey != null && owner.sourceKey != sourceKey) {
            // The owner stays bound to the source key it first resolved.
            throw IOException("Playlist source changed")
        }
        val currentBases = ManualServers.all(p).mapNotNull { it.base.toHttpUrlOrNull() }
        // Alias bases remembered from earlier requests stay known, so URLs built against an older
        // base still map to this playlist.
        val knownBases = (listOfNotNull(p.server?.toHttpUrlOrNull()) + currentBases + (owner?.aliases ?: emptyList())).distinct()
        // The longest matching base wins.
        val base = knownBases.sortedByDescending { it.encodedPath.length }.firstOrNull { under(request.url, it) } ?: return chain.proceed(request)
        // An owner that has not yet succeeded needs a URL that matches the credentials; an
        // established owner routes any URL under a known base.
        if (owner?.established != true && !matches(request.url, p)) return chain.proceed(request)
        if (owner != null) {
            owner.sourceId = p.id
            owner.sourceKey = sourceKey
            owner.aliases = knownBases
        }
        // An established owner stays on the endpoint it first succeeded on.
        val established = owner?.takeIf { it.established }?.endpoint
        if (established != null && established !in currentBases) {
            throw IOException("Server removed; prepare a new source")
        }
        val preferred = p.preferredServer.toHttpUrlOrNull()
        // When this request repeats the URL of the previous redirect, the base that the redirect
        // pointed into is tried first instead of the preferred server.
        val pendingBase = owner?.pendingRedirect
            ?.takeIf { it == request.url }
            ?.let { pending ->
                currentBases.sortedByDescending { it.encodedPath.length }.firstOrNull { under(pending, it) }
            }
        var candidates = established?.let(::listOf)
            ?: currentBases.sortedBy { it != (pendingBase ?: preferred) }
        val method = request.method
        val body = request.body != null
        // Requests that are not GET or HEAD, or that carry a body, get only the first candidate,
        // so each is sent at most once.
        if (method !in setOf("GET", "HEAD") || body) candidates = candidates.take(1)
        else if (request.header("Range") != null && request.header("Range") != "bytes=0-" || owner?.established == true) {
            // Ranged requests and established owners get a single candidate.
            candidates = candidates.take(1)
        }
        val started = System.nanoTime()
        var failure: IOException? = null
        for ((candidateNumber, route) in candidates.withIndex()) {
            if (chain.call().isCanceled()) throw IOException("Canceled")
            val current = tagCandidate ?: sources.firstOrNull { it.id == p.id } ?: throw IOException("Playlist removed")
            // Checked on every attempt, so a playlist that is edited during failover stops the
            // routing instead of using stale servers.
            if (PlaylistSourceKey.of(current) != sourceKey || route.toString().trimEnd(*charArrayOf()) !in ManualServers.all(current).map { it.base }) throw IOException("Server/source removed")
            // Failover stops after 60 seconds.
            if (candidateNumber > 0 && System.nanoTime() - started > 60_000_000_000L) throw failure ?: IOException("Failover budget exhausted")
            val nextUrl = request.url.newBuilder().scheme(route.scheme).host(route.host).port(route.port)
                .encodedPath(route.encodedPath.trimEnd(*charArrayOf()) + request.url.encodedPath.removePrefix(base.encodedPath.trimEnd(*charArrayOf())).ifEmpty { "/" })
                .build()
            val response = try {
                chain.proceed(request.newBuilder().url(nextUrl).build())
            } catch (e: IOException) {
                failure = e
                // A cancellation or the last candidate's error propagates unchanged.
                if (chain.call().isCanceled() || candidateNumber == candidates.lastIndex) throw e
                // Calling admit with an empty action only asks whether the owner still accepts
                // results before the next server is tried.
                if (owner?.admit { } == false) throw IOException("Playback source retired", e)
                continue
            }
            // Redirects followed by the chain may end on another base, so the final URL of the
            // response decides which base served it.
            val servedBase = currentBases.sortedByDescending { it.encodedPath.length }
                .firstOrNull { under(response.request.url, it) } ?: route
            val redirectUrl = response.takeIf { it.code in setOf(300, 301, 302, 303, 307, 308) }
                ?.header("Location")?.let { response.request.url.resolve(it) }
            val redirectBase = redirectUrl?.let { redirect ->
                currentBases.sortedByDescending { it.encodedPath.length }.firstOrNull { under(redirect, it) }
            }
            if (owner?.established == true &&
                (servedBase != established || redirectBase != null && redirectBase != established)
            ) {
                // Once established, a response served by or redirecting to another server is refused.
                response.close()
                throw IOException("Established source redirected to another server; prepare a new source")
            }
            // The owner's admit decides whether this result may be committed.
            if (chain.call().isCanceled() || owner?.admit {
                    // These changes happen only if admit runs the action.
                    owner.pendingRedirect = redirectUrl
                    if (response.isSuccessful) {
                        owner.endpoint = servedBase; owner.established = true
                    }
                } == false
            ) {
                response.close(); throw IOException("Playback source retired or canceled")
            }
            // A 5xx served by this route moves on to the next candidate; any other code, a
            // response served elsewhere, or the last candidate's response is returned.
            if (response.code !in 500..599 || !under(response.request.url, route) || candidateNumber == candidates.lastIndex) return response
            response.close()
        }
        // Reached only with an empty candidate list, meaning there are no current bases and no
        // established endpoint.
        throw failure ?: IOException("No servers configured")
    }
}
