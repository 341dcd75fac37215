package tv.q.player.data.repo

import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.model.Playlist

// Pairs the progress list with the playlist; the other combined values only trigger a refresh.
internal fun continueArtworkCombine(
    content: Playlist?,
): suspend (List<ProgressEntity>, Set<String>, Boolean, Unit) -> Pair<List<ProgressEntity>, Playlist?> =
    { progresses, _, _, _ -> progresses to content }
