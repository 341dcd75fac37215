/*
 * Tells movies from series; favourite writes map it to MediaKind.
 */
package tv.q.player.ui.home

enum class HomeVodKind {
    Movie,
    Series,
}
