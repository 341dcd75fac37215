package tv.q.player.ui.settings

import android.content.Context
import coil.Coil
import tv.q.player.net.ChannelLogos

/** Clears the channel logo cache and the image loader's memory and disk caches. */
object QCache {

    suspend fun clear(context: Context) {
        ChannelLogos.clear()
        val loader = Coil.imageLoader(context)
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    }
}
