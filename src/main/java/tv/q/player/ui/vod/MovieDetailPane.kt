/*
 * These are the two focus areas of the movie detail screen that D-pad keys move between.
 */
package tv.q.player.ui.vod

enum class MovieDetailPane {
    Actions,
    Suggestions,
}
