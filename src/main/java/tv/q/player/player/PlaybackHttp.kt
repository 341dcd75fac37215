/*
 * Builds the HTTP client for stream playback and records which OwnedMediaSourceFactory serves each
 * player, so that releasing or re-registering a player closes that factory's requests. Players are
 * held as weak keys, so a player that is no longer reachable drops out of the map.
 */
package tv.q.player.player

import androidx.media3.common.Player
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/** HTTP client and request ownership for stream playback. */
object PlaybackHttp {
    const val USER_AGENT: String = "Q/1.0"

    val allowedKey: String? = null

    private val owners: WeakHashMap<Player, OwnedMediaSourceFactory> = WeakHashMap()

    /**
     * Derives the playback client from [base] with its own dispatcher, a pool that keeps no idle
     * connections, fixed timeouts and no retry on connection failure.
     */
    fun client(base: OkHttpClient): OkHttpClient = base.newBuilder()
        .dispatcher(Dispatcher())
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * put returns the factory that was previously held for this player, and its requests are
     * closed outside the lock; the lock is needed because WeakHashMap is not thread-safe.
     */
    fun register(player: Player, source: OwnedMediaSourceFactory) {
        synchronized(owners) { owners.put(player, source) }?.closeRequests()
    }

    /**
     * Requests are closed before the player is stopped and cleared, and a player that was never
     * registered is still stopped and cleared.
     */
    fun release(player: Player) {
        synchronized(owners) { owners[player] }?.closeRequests()
        player.stop()
        player.clearMediaItems()
    }
}
