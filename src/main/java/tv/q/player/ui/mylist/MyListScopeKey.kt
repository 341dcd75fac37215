package tv.q.player.ui.mylist

/** Identifies a list by its playlist and profile. */
data class MyListScopeKey(
    val playlistId: String,
    val profileId: String,
)
