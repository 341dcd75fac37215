/*
 * One entry of a TV context menu: the id a screen acts on and the label it shows.
 */
package tv.q.player.ui.menu

data class TvMenuItem(val id: String, val label: String)
