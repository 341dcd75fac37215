/*
 * Chooses which track list the menu projection shows: audio or subtitles.
 */
package tv.q.player.ui.player

enum class PlayerTrackMenuKind { Audio, Subtitles }
