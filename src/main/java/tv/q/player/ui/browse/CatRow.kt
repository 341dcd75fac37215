package tv.q.player.ui.browse

/** One row of a category rail: its id and the label shown. */
data class CatRow(val id: String, val name: String)
