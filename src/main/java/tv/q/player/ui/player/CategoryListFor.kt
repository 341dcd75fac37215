/*
 * Picks visible live categories when there is no origin, and favourite TV categories when there is
 * one.
 */
package tv.q.player.ui.player

import tv.q.player.ui.guide.PersonalGuideOrigin

internal fun PlayerViewModel.categoryListFor(origin: PersonalGuideOrigin?) =
    if (origin == null) {
        repo.visibleLiveCategories
    } else {
        repo.favouriteTvCategories
    }
