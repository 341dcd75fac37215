/*
 * Names which kind of source a Playlist comes from.
 */
package tv.q.player.data.model

enum class PlaylistType { XTREAM, M3U, DEMO }
