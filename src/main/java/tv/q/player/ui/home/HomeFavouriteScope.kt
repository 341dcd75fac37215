package tv.q.player.ui.home

/** Playlist and profile keys that scope a Home favourite. */
data class HomeFavouriteScope(
    val playlistId: String,
    val profileId: String,
)
