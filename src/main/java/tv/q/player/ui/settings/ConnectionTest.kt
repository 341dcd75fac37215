package tv.q.player.ui.settings

/**
 * Runs the connection check with its default settings and returns its
 * one-line result for "Test connection".
 */
internal suspend fun runConnectionCheck(): String = ConnectionCheck.run()
