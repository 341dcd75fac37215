package tv.q.player.ui.nav

/**
 * Focusable zones (panes) of a browse screen that directional navigation moves between.
 */
enum class NavPane { Hub, Categories, Content, Listings, Mini, Find, Channels, Search }
