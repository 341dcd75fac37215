/*
 * Identifies a guide load, and any field change forces a reset.
 */
package tv.q.player.ui.guide

data class GuideGridWindow(val startMs: Long, val endMs: Long, val epgRevision: Long)
