package tv.q.player.ui.components

import android.content.Context
import coil.request.ImageRequest
import coil.size.Precision

object PosterCache {
    fun key(url: String?): String? {
        val u = url?.trim()
        return if (u.isNullOrEmpty() || u.equals("null", ignoreCase = true)) null else u
    }

    fun unseen(already: Set<String>, urls: List<String>, limit: Int = 40): List<String> {
        val out = ArrayList<String>(limit)
        for (u in urls) {
            val k = key(u) ?: continue
            if (k in already || out.contains(k)) continue
            out.add(k)
            if (out.size == limit) break
        }
        return out
    }

    /**
     * A poster request at a fixed 256x384 size. Inexact, no crossfade, and memory + disk keyed
     * on the url so the same art is decoded once.
     */
    fun request(context: Context, url: String): ImageRequest =
        ImageRequest.Builder(context)
            .data(url)
            .memoryCacheKey(url)
            .diskCacheKey(url)
            .precision(Precision.INEXACT)
            .size(256, 384)
            .crossfade(false)
            .build()

    /**
     * New urls first, existing backlog second, deduped and capped. The newest page jumps
     * ahead of one still downloading.
     */
    fun prioritize(waiting: List<String>, incoming: List<String>, cap: Int = 48): List<String> {
        val out = LinkedHashSet<String>()
        for (u in incoming) if (out.size < cap) out.add(u)
        for (u in waiting) if (out.size < cap) out.add(u)
        return out.toList()
    }
}
