/*
 * PlaybackNotices picks among these states; None and Connecting draw no card.
 */
package tv.q.player.ui.player

/** Buffering and reconnect states surfaced to the viewer. */
enum class PlaybackNotice {
    None,
    Connecting,
    Buffering,
    Reconnecting,
    Unavailable,
}
