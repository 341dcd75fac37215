package tv.q.player.ui.home

import tv.q.player.data.model.Programme

/** What the focal plaque shows for whatever Home tile is focused. */
data class HomeScanCard(
    val kicker: String,
    val title: String,
    val subtitle: String,
    val detail: String?,
    val artwork: String?,
    val synopsis: String? = null,
    /** Live tiles only — the programme airing now. */
    val programme: Programme? = null,
)
