/*
 * Folds freshly loaded guide programmes into the existing grid per channel, leaving channels
 * absent from incoming untouched.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Programme

object GuideGridMerge {
    fun merge(
        previous: Map<String, List<Programme>>,
        incoming: Map<String, List<Programme>>,
        startMs: Long,
        endMs: Long,
        playlistId: String,
    ): Map<String, List<Programme>> {
        val merged = previous.toMutableMap()
        incoming.forEach { (channelId, programmes) ->
            val kept = (merged[channelId] ?: emptyList()).filter {
                // Keeps only this playlist's old programmes lying wholly outside the loaded span,
                // so anything overlapping it is replaced.
                it.playlistId == playlistId && (it.endMs <= startMs || it.startMs >= endMs)
            }
            val fresh = programmes.filter { it.playlistId == playlistId }
            // distinctBy keeps the first copy, so an old entry wins over a fresh one with the same
            // id.
            merged[channelId] = (kept + fresh).distinctBy { it.id }.sortedBy { it.startMs }
        }
        return merged
    }
}
