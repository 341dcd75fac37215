/*
 * Kinds of playable media; PlayRequest treats only LIVE as live by default.
 */
package tv.q.player.data.model

enum class MediaKind { LIVE, MOVIE, SERIES, EPISODE }
