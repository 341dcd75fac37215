/*
 * Bundles the playlist id (null without a playlist), the excluded set and the pin flag into a
 * Visibility.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Playlist

internal class CategoryVisibilityLambda() {



    operator fun invoke(
        lp: Playlist?,
        excluded: Set<String>,
        pinOn: Boolean,
    ): QRepository.Visibility = QRepository.Visibility(lp?.id, excluded, pinOn)
}
