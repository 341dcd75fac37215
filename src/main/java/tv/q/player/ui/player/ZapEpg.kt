/*
 * Chooses the now/next guide data to show while zapping: usable cached data first, then a blank
 * for a different channel, and otherwise the previous data.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.NowNext

/**
 * Zap EPG — NowNext for the channel about to be previewed: cached guide data when it has any;
 * an empty NowNext when switching to another channel without it; else the previous one.
 */
object ZapEpg {
    fun nowNext(channelId: String, cached: NowNext?, previousId: String?, previous: NowNext): NowNext {
        // A cached NowNext with both slots null counts as having no data.
        if (cached != null && (cached.now != null || cached.next != null)) return cached
        if (previousId != null && previousId != channelId) return NowNext(null, null)
        return previous
    }
}
