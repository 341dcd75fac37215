/*
 * Hands cache clearing for the given context to QCache.
 */
package tv.q.player.ui.settings

import android.content.Context

/** Empty the app's cache. */
internal suspend fun clearQCache(context: Context) {
    QCache.clear(context)
}
