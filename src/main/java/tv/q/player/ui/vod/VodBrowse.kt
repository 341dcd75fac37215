/*
 * Holds fixed Browse flags and small stateless helpers that the Movies and Series screens share.
 */
package tv.q.player.ui.vod

import tv.q.player.data.model.VodItem
import tv.q.player.ui.home.HomeScan
import tv.q.player.ui.home.HomeScanCard
import tv.q.player.ui.nav.NavPane
import kotlin.text.Regex

/**
 * Shared VOD Browse settings and helpers for Movies and Series.
 */
object VodBrowse {
    const val hasMini = true

    const val pageLimit = 50_000
    const val storyDelayMs = 280L
    const val plotMaxLines = 5

    const val remountGridOnSort = false

    const val sessionOwner = "vod"
    const val showMini = true
    const val holdBackGoesFullscreen = true
    const val keepLiveInMiniUntilVodPlay = true

    const val sortOffMainThread = true

    /** Sort changes land on the top row. */
    fun sortLandIndex() = 0

    fun miniOpensFullscreen(pane: NavPane) = pane == NavPane.Mini

    /**
     * Only a present item whose plot is null or blank needs a story.
     */
    fun needsStory(item: VodItem?) = item != null && item.plot.isNullOrBlank()

    fun posterStamp(item: VodItem): String? {
        // A non-blank year field wins. Otherwise a four-digit year in trailing parentheses is
        // used, so "Heat (1995)" gives "1995", and a title without one gives null.
        item.year?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        return YEAR_IN_TITLE.find(item.name.trim())?.groupValues?.get(1)
    }

    fun findOkLaunchesVoice(micHighlighted: Boolean) = micHighlighted

    fun scan(item: VodItem?, story: String? = null): HomeScanCard {
        // With no item, a fixed placeholder card is returned instead of calling HomeScan.
        val selected = item ?: return HomeScanCard(
            "BROWSE",
            "Pick a title",
            "Live TV stays in the mini player",
            null,
            null
        )
        // A non-blank story replaces the item's plot on the card only; a null or blank story keeps
        // the item's own plot.
        return HomeScan.ofVod(selected.copy(plot = story?.takeIf(String::isNotBlank) ?: selected.plot))
    }

    private val YEAR_IN_TITLE = Regex("""\((\d{4})\)\s*$""")
}
