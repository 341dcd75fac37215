/*
 * Gives each home row a fixed string id.
 */
package tv.q.player.ui.home

enum class HomeSlot(val id: String) { Continue("continue"), LiveNow("live"), FavouriteTv("fav-tv"), FavouriteMovies("fav-movies"), FavouriteSeries("fav-series"), Movies("movies"), Series("series") }
