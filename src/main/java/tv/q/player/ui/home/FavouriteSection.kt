/*
 * Names the three favourite sections: TV, movies and series.
 */
package tv.q.player.ui.home

enum class FavouriteSection { Tv, Movies, Series }
