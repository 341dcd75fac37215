/*
 * Names a stream by id and uri; equality compares both fields.
 */
package tv.q.player.ui.player

data class PlayerTrackOwner(val id: String, val uri: String)
