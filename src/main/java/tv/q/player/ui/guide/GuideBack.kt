package tv.q.player.ui.guide

import tv.q.player.ui.nav.NavPane

/**
 * Back from a guide pane climbs out one pane at a time.
 */
object GuideBack {
    /** Whether back climbs to the categories. */
    fun toCategories(pane: NavPane): Boolean = pane == NavPane.Content || pane == NavPane.Listings
}
