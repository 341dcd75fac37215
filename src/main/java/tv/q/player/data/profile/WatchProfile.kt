package tv.q.player.data.profile

/** A named watch profile, stored by ProfileDesk as `id|name`. */
data class WatchProfile(val id: String, val name: String)
