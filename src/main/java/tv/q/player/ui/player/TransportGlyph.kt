package tv.q.player.ui.player

/** Glyph kind for a transport button. */
enum class TransportGlyph { SkipBack, Rewind, QuickBack, Pause, Play, QuickFwd, Forward, SkipFwd }
