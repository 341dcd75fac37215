/*
 * Keeps a guide entry only when its programme's playlistId equals sourceId; otherwise returns
 * null.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Programme

internal fun matchingVodSuggestion(
    pair: Pair<String, Programme?>?,
    sourceId: String?,
): Pair<String, Programme?>? =
    pair?.takeIf { it.second?.playlistId == sourceId }
