/*
 * Fixed catalogue of Mylist prompts, each tying a destination hub to its artwork label, title and
 * description.
 */
package tv.q.player.ui.mylist

import tv.q.player.ui.components.Hub

/** Mylist call-to-action entries: the hub each one opens and the text it shows. */
enum class MyListAction(
    val destination: Hub,
    val artLabel: String,
    val title: String,
    val description: String,
) {
    AddMovie(
        Hub.Movies,
        artLabel = "FIND A FILM",
        title = "Find your favourites",
        description = "Save films from Movies",
    ),
    AddSeries(
        Hub.Series,
        artLabel = "ADD A SHOW",
        title = "Find your favourites",
        description = "Save a show from Series",
    ),
    AddTv(
        Hub.Guide,
        artLabel = "FIND LIVE TV",
        title = "Find your channels",
        description = "Save channels from TV Guide",
    ),
    /**
     * OpenGuide and FavouriteGuide target Hub.Guide, as AddTv does, so the destination alone does
     * not identify an entry; callers must match on the constant itself.
     */
    OpenGuide(
        Hub.Guide,
        artLabel = "OPEN GUIDE",
        title = "Open TV Guide",
        description = "Browse channels & programmes",
    ),

    FavouriteGuide(
        Hub.Guide,
        artLabel = "FAVOURITE TV GUIDE",
        title = "Favourite TV channels",
        description = "Your saved channels in the programme guide",
    ),
}
