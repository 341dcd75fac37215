package tv.q.player.ui.player

/** Where something stands. Derived from position/duration. */
enum class WatchMark { None, InProgress, Watched }
