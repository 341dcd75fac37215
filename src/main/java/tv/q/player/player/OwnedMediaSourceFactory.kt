/*
 * Creates one media source per playlist item and sends its HTTP loads through a per-source owner
 * taken from a shared StreamRequestOwner, so closeRequests can reach every request this factory
 * started. Each item's URI is routed before the source is built. The DRM provider and load error
 * policy that the player sets are stored and reapplied to a new DefaultMediaSourceFactory on every
 * call. They therefore only affect sources created after they are set.
 */
package tv.q.player.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.OkHttpClient

@UnstableApi
class OwnedMediaSourceFactory(
    private val context: Context,
    http: OkHttpClient,
) : MediaSource.Factory {
    private val ownerId = nextOwner.incrementAndGet()

    // Owns the HTTP requests of every media source created by this factory.
    private val requests = StreamRequestOwner(http) { event ->
    }
    private var drm: androidx.media3.exoplayer.drm.DrmSessionManagerProvider? = null
    private var errors: LoadErrorHandlingPolicy? = null

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val owner = requests.newSource(PlaylistRouting.sourceForMediaId(mediaItem.mediaId))
        val rawOrigin = mediaItem.localConfiguration?.uri?.toString().orEmpty()
        // An explicit fallback item keeps its URL; everything else is routed to the primary transport.
        val routedUrl = if (mediaItem.localConfiguration?.tag === NativeLiveTransport.ExplicitFallback) {
            rawOrigin
        } else {
            NativeLiveTransport.primary(rawOrigin)
        }
        // The item is rebuilt only when routing changes its URI; when primary returns the same
        // string, the original MediaItem goes downstream untouched.
        val routedItem = if (routedUrl == rawOrigin) {
            mediaItem
        } else {
            mediaItem.buildUpon().setUri(routedUrl).build()
        }
        // OkHttpDataSource.Factory takes the owner as its call factory, so every HTTP load of this
        // source runs through it, while DefaultDataSource still handles non-HTTP URIs such as
        // local files.
        val downstream = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(context, OkHttpDataSource.Factory(owner).setUserAgent(PlaybackHttp.USER_AGENT)),
        )
        drm?.let(downstream::setDrmSessionManagerProvider)
        errors?.let(downstream::setLoadErrorHandlingPolicy)
        return downstream.createMediaSource(routedItem)
    }

    override fun setDrmSessionManagerProvider(
        provider: DrmSessionManagerProvider,
    ): MediaSource.Factory = apply { drm = provider }

    override fun setLoadErrorHandlingPolicy(
        policy: LoadErrorHandlingPolicy,
    ): MediaSource.Factory = apply { errors = policy }

    /**
     * A fresh default factory is built only to report which content types the downstream factories
     * can handle.
     */
    override fun getSupportedTypes(): IntArray = DefaultMediaSourceFactory(context).supportedTypes

    /**
     * Closes the requests of every source this factory created; PlaybackHttp calls it when its
     * player is released or registered again.
     */
    fun closeRequests() {
        requests.close()
    }

    companion object {
        private val nextOwner = AtomicInteger()
    }
}
