/*
 * Initializes process-wide services when the application starts, in a fixed order. Koin starts
 * first, because every later step resolves its dependencies from GlobalContext. After that come
 * the global Coil image loader, the channel-logo cache, the EPG refresh scheduler and the
 * re-arming of reminder alarms. Each step after Koin sits in its own try block that swallows any
 * Throwable, so one failing service does not stop the others or crash startup.
 */
package tv.q.player

import android.app.Application
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import tv.q.player.data.epg.EpgRefreshScheduler
import tv.q.player.data.repo.QRepository
import tv.q.player.di.appModule
import tv.q.player.net.ArtworkHttp
import tv.q.player.net.ChannelLogos
import tv.q.player.player.ReminderAlarms

class QApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Dependency graph first — everything below resolves from it.
        startKoin {
            androidContext(this@QApp)
            modules(appModule)
        }

        // Global Coil image loader with memory and disk caches; posters are
        // fetched through the artwork HTTP client.
        try {
            // The Koin-provided OkHttpClient is passed through ArtworkHttp.client before Coil uses
            // it.
            val okHttp: OkHttpClient = GlobalContext.get().get()
            // The memory cache holds up to 48 × 1024 × 1024 = 50,331,648 bytes, and the disk cache
            // in cacheDir/q-posters holds up to 268,435,456 bytes; images appear without a
            // crossfade.
            Coil.setImageLoader(
                ImageLoader.Builder(this@QApp)
                    .okHttpClient(ArtworkHttp.client(okHttp))
                    .memoryCache { MemoryCache.Builder(this@QApp).maxSizeBytes(48 * 1024 * 1024).build() }
                    .diskCache { DiskCache.Builder().directory(cacheDir.resolve("q-posters")).maxSizeBytes(256L * 1024 * 1024).build() }
                    .crossfade(false)
                    .build()
            )
        } catch (_: Throwable) { }

        // Channel-logo cache, started after Coil.
        try {
            val repository: QRepository = GlobalContext.get().get()
            // The logo cache receives the repository's channelLogoUrls, so it needs both the Koin
            // graph and the Coil loader set up above.
            ChannelLogos.start(this@QApp, repository.channelLogoUrls)
        } catch (_: Throwable) { }

        // Periodic EPG refresh.
        try {
            val scheduler: EpgRefreshScheduler = GlobalContext.get().get()
            // If the scheduler cannot be resolved, periodic EPG refresh does not run, but startup
            // still continues.
            scheduler.start()
        } catch (_: Throwable) { }

        // Re-arm programme reminder alarms.
        try { ReminderAlarms.rearm(this) } catch (_: Throwable) {}
    }
}
