package tv.q.player.ui.player

/** One selectable track: index within its same-type group + the group it sits in. */
data class TrackChoice(
    /** Index into the player's track groups for the requested type. */
    val groupIndex: Int,
    /** Track index inside groups[groupIndex]. */
    val trackIndex: Int,
    /** Display label. */
    val label: String,
    /** True when this is the one currently active. */
    val selected: Boolean
)
