/*
 * Pairs a category id with its guide origin; Pair equality makes equal inputs give equal keys.
 */
package tv.q.player.ui.player

import tv.q.player.ui.guide.PersonalGuideOrigin

internal class GuideChannelsKey {
    operator fun invoke(categoryId: String, origin: PersonalGuideOrigin): Pair<String, PersonalGuideOrigin> =
        categoryId to origin
}
