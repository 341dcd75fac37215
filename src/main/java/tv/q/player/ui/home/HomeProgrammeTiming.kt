/*
 * Carries the label and progress that HomeProgrammeTime.of returns.
 */
package tv.q.player.ui.home

internal data class HomeProgrammeTiming(
    val label: String,
    val progress: Float,
)
