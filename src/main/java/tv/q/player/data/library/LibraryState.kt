package tv.q.player.data.library

/** The whole store — a flat list of scopes. */
data class LibraryState(
    val scopes: List<LibraryScope> = emptyList(),
)
