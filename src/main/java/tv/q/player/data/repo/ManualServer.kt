package tv.q.player.data.repo

/** An alternate base URL for an Xtream playlist. */
data class ManualServer(val label: String, val base: String)
