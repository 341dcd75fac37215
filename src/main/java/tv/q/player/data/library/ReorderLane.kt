/*
 * Names the lists a reorder can apply to: favourite channels, movies, series, TV groups, guide
 * categories and individual favourite TV.
 */
package tv.q.player.data.library

enum class ReorderLane { FavouriteTv, FavouriteMovies, FavouriteSeries, FavouriteTvGroups, GuideCategories, IndividualFavouriteTv }
