package tv.q.player.ui.home

/** A Home favourite identified by id, kind and scope. */
data class HomeFavouriteTarget(
    val id: String,
    val kind: HomeVodKind,
    val scope: HomeFavouriteScope,
)
