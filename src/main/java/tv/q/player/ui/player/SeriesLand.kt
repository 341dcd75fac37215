/*
 * Value pair of season and episode indices, and equality compares both.
 */
package tv.q.player.ui.player

data class SeriesLand(val seasonIndex: Int, val episodeIndex: Int)
