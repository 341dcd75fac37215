/*
 * Picks header art dimensions from the kicker text.
 */
package tv.q.player.ui.home

/** Header artwork size for a Home header kicker. */
internal object HomeHeaderArt {
    /**
     * Only an exact "NOW" gets the wider live-logo art.
     */
    fun of(kicker: String): HomeHeaderArtSpec =
        if (kicker == "NOW") HomeHeaderArtSpec(widthDp = 92, heightDp = 72, liveLogo = true)
        else HomeHeaderArtSpec(widthDp = 56, heightDp = 56, liveLogo = false)
}
