/*
 * Two browsable sections, each with a fixed upper-case label.
 */
package tv.q.player.ui.home

/** Sections a See more view can show, with their labels. */
enum class SeeMoreSection(val label: String) {
    Movies("MOVIES"),
    Series("SERIES"),
}
