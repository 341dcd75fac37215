package tv.q.player.ui.player

/** HUD depth, top to bottom. */
enum class PlayerHudStage { Hidden, Timeline, Transport, Rail, Tools }
