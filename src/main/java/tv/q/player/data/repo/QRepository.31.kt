/*
 * Wraps the DAOs and a shared OkHttp client for search history, catch-up URLs, Xtream API access
 * and user lists. Database writes run on the IO dispatcher and report failures through Result or
 * thrown exceptions. List observers turn each stored entity into a domain UserList every time the
 * DAO flow emits. Catch-up URLs come either from filling a channel's template or, for Xtream
 * playlists, from the stored server and credentials. Xtream clients are built per call from the
 * shared client and tag every request with its playlist.
 */
package tv.q.player.data.repo

import android.util.Log
import com.jakewharton.retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import tv.q.player.data.local.ListDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.SearchHistoryDao
import tv.q.player.data.local.UserListEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.UserList
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamUrls
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

class QRepository(
    private val http: OkHttpClient,
    private val json: Json,
    private val playlists: PlaylistDao,
    private val searches: SearchHistoryDao,
    private val lists: ListDao,
) {

    /** Delete one entry. Failures are logged and returned as a failed result. */
    suspend fun removeSearch(query: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { searches.delete(query) }
            .onFailure { Log.e("QRepo", "removeSearch failed", it) }
    }

    suspend fun clearSearchHistory(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { searches.clear() }
            .onFailure { Log.e("QRepo", "clearSearchHistory failed", it) }
    }

    /**
     * Returns null when the channel has no template or it is blank. For example, startMs 90_000
     * and durationMin 30 give {utc} 90 and {utcend} 90 + 1800 = 1890.
     */
    fun timeshiftUrl(channel: Channel, startMs: Long, durationMin: Int): String? {
        val template = channel.catchupSource ?: return null
        if (template.isBlank()) return null
        // Integer division drops any sub-second part of startMs.
        val startSec = startMs / 1_000
        val endSec = startSec + durationMin * 60
        // Each placeholder is replaced wherever it occurs, and a placeholder missing from the
        // template leaves the string unchanged. "{utc}" cannot match inside "{utcend}" because its
        // closing brace differs, so the order of replacement does not matter.
        return template
            .replace("{utc}", startSec.toString())
            .replace("{utcend}", endSec.toString())
            .replace("{start}", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")
                .withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochMilli(startMs)))
            .replace("{duration}", durationMin.toString())
    }

    /**
     * Returns null if the playlist is not found or any Xtream credential is missing. Playlists of
     * any other type fall back to the channel's own template.
     */
    suspend fun xtreamTimeshiftUrl(channel: Channel, startMs: Long, durationMin: Int): String? {
        val p = playlists.byId(channel.playlistId) ?: return null
        if (p.type != "XTREAM") return timeshiftUrl(channel, startMs, durationMin)
        val server = p.server ?: return null
        val username = p.username ?: return null
        val password = p.password ?: return null
        return XtreamUrls.timeshift(server, username, password, channel.remoteId, startMs, durationMin)
    }

    private fun xtreamApi(
        server: String,
        userAgent: String?,
        playlistId: String,
        candidate: PlaylistEntity? = null,
    ): XtreamApi {
        // A null or blank user agent keeps the shared client untouched.
        val httpClient = if (userAgent.isNullOrBlank()) http else
            http.newBuilder()
                .addInterceptor(Interceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
                })
                .build()
        // Retrofit rejects a base URL without a trailing slash, so one is added when it is
        // missing.
        val baseUrl = XtreamUrls.playerApi(server).let { if (it.endsWith("/")) it else "$it/" }
        // The tagging interceptor is added after any User-Agent interceptor. Later interceptors
        // can read the playlist id through request.tag(String::class.java).
        val client = PlaylistRouting.innermost(
            httpClient.newBuilder().addInterceptor(Interceptor { chain ->
                // Attaches the playlist to each outgoing request.
                val builder = chain.request().newBuilder().tag(String::class.java, playlistId)
                // The candidate entity is attached only when the caller supplies one, so requests
                // made without it carry just the id tag.
                if (candidate != null) builder.tag(PlaylistEntity::class.java, candidate)
                chain.proceed(builder.build())
            }),
        ).build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(
                KotlinSerializationConverterFactory.create(
                    json,
                    "application/json".toMediaType(),
                ),
            )
            .build()
            .create(XtreamApi::class.java)
    }

    /**
     * Runs a blocking call on the caller's thread. A non-2xx status or a null body throws
     * IllegalStateException, and use closes the response on every path.
     */
    private fun download(url: String, userAgent: String?): String {
        val request = Request.Builder().url(url).apply {
            // A blank or null agent falls back to the fixed default, so every request sends a
            // User-Agent header.
            if (!userAgent.isNullOrBlank()) header("User-Agent", userAgent)
            else header("User-Agent", "Q/1.0")
        }.build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} retrieving catalogue")
            response.body?.string() ?: throw IllegalStateException("Empty body")
        }
    }

    /* ---------- My lists ---------- */

    fun observeUserLists(kind: String): Flow<List<UserList>> =
        lists.observeLists(kind).map { entities ->
            entities.map { entity ->
                UserList(
                    id = entity.id,
                    name = entity.name,
                    kind = MediaKind.valueOf(entity.kind),
                    createdMs = entity.createdMs,
                )
            }
        }

    /**
     * Maps entities the same way as observeUserLists but without filtering by kind.
     * MediaKind.valueOf throws if a stored kind matches no enum constant.
     */
    fun observeAllUserLists(): Flow<List<UserList>> =
        lists.observeAllLists().map { entities ->
            entities.map { entity ->
                UserList(
                    id = entity.id,
                    name = entity.name,
                    kind = MediaKind.valueOf(entity.kind),
                    createdMs = entity.createdMs,
                )
            }
        }

    /**
     * Returns the new id so the caller can refer to the list before the observing flows emit it.
     */
    suspend fun createUserList(name: String, kind: MediaKind): String = withContext(Dispatchers.IO) {
        val id = java.util.UUID.randomUUID().toString()
        // The name is trimmed, and an all-blank name such as "  " is stored as "List". Each call
        // uses a fresh random UUID, so this upsert adds a new row.
        lists.upsertList(
            UserListEntity(
                id = id,
                name = name.trim().ifBlank { "List" },
                kind = kind.name,
                createdMs = System.currentTimeMillis(),
            ),
        )
        id
    }

    companion object {
        /** Builds the shared client with the app's DNS, timeouts and playlist routing. */
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(
            OkHttpClient.Builder()
                .dns(QDns)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .build(),
        )
    }
}
