/*
 * Records which playlist, profile and category a personal guide came from.
 */
package tv.q.player.ui.guide

data class PersonalGuideOrigin(
    val playlistId: String,
    val profileId: String,
    val categoryId: String,
)
