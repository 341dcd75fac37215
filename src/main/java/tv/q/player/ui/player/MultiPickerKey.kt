/*
 * Pairs a category id with a guide origin, so equal inputs always give equal pairs.
 */
package tv.q.player.ui.player

import tv.q.player.ui.guide.PersonalGuideOrigin

internal class MultiPickerKey {
    operator fun invoke(categoryId: String, origin: PersonalGuideOrigin): Pair<String, PersonalGuideOrigin> =
        categoryId to origin
}
