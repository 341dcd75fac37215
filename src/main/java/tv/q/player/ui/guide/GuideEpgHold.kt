package tv.q.player.ui.guide

/**
 * Process-wide guide cache. Empty incoming lists do not clear it.
 */
object GuideEpgHold : GuideEpgCache(authoritativeEmpty = false)
