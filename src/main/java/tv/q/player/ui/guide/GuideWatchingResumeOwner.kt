/*
 * Holds a resume owner, and equality across all fields decides whether a resume still applies.
 */
package tv.q.player.ui.guide

import tv.q.player.data.library.LibraryScope

data class GuideWatchingResumeOwner(
    val id: String,
    val url: String,
    val generation: Long,
    val library: LibraryScope,
    val security: List<Any?>,
)
