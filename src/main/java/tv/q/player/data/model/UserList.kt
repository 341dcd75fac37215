package tv.q.player.data.model

/** A user-created list. */
data class UserList(
    val id: String,
    val name: String,
    val kind: MediaKind,
    val createdAt: Long = 0L,
)
