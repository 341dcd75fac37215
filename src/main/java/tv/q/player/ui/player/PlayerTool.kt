/*
 * One quick tool of the player HUD: the id that the screen acts on and the label it shows.
 */
package tv.q.player.ui.player

data class PlayerTool(val id: String, val label: String)
