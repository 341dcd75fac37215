/*
 * Pure decisions that turn the watched channel and the marked, desk, playing and scan categories
 * into the category and channel the guide opens on, falling back to "ALL" whenever nothing usable
 * is left.
 */
package tv.q.player.ui.guide

/**
 * Where the guide lands: category and channel choices for opening it.
 */
internal object GuideWatchLand {
    /** Category and channel the guide lands on. */
    data class Target(val categoryId: String, val channelId: String?)

    /** Whether the watched channel's category is excluded, or adult while the PIN lock is on. */
    fun watchingExcluded(
        categoryId: String?,
        excluded: Set<String>,
        adult: Boolean,
        pinOn: Boolean,
    ): Boolean = categoryId in excluded || (pinOn && adult)

    /**
     * With a watched channel, the marked category beats the watched one, and a watched category of
     * "ALL" is treated like a blank one; e.g. target("c1", "news", "", null) gives Target("news",
     * "c1") because the blank mark is skipped.
     */
    fun target(watchingId: String?, watchingCategoryId: String?, markedCategoryId: String?, scanCategoryId: String?): Target =
        if (!watchingId.isNullOrBlank()) {
            val exactCategory = markedCategoryId?.takeUnless { it.isBlank() }
            Target(
                exactCategory
                    ?: watchingCategoryId?.takeUnless { it.isBlank() || it == "ALL" }
                    ?: "ALL",
                watchingId,
            )
        } else {
            // With no watched channel, the scan category decides and no channel is selected.
            Target(scanCategoryId?.takeUnless { it.isBlank() } ?: "ALL", null)
        }

    /**
     * The category the guide view model opens with. An explicit category keeps
     * the desk category; otherwise the playing channel's category wins, then a
     * desk category not coming from the hub, then ALL. [snapshotCat] is not
     * consulted.
     */
    fun viewModelCategory(
        playingCat: String?,
        deskCat: String?,
        fromHub: Boolean,
        snapshotCat: String?,
        explicitCategory: Boolean = false,
    ): String {
        if (explicitCategory) {
            // An explicit choice keeps the desk category, falling back to ALL when blank.
            return deskCat?.takeUnless { it.isBlank() } ?: "ALL"
        }
        // The playing category beats the desk, so ("sports", "movies", false, null) gives
        // "sports".
        playingCat?.takeUnless { it.isBlank() }?.let { return it }
        // A desk category coming from the hub is ignored: ("", "movies", true, null) gives "ALL".
        if (!fromHub && deskCat != null && deskCat != "ALL" && deskCat.isNotBlank()) {
            return deskCat
        }
        return "ALL"
    }

    /**
     * Whether an ALL desk keeps the scan: only when no channel is being
     * watched and a real, non-ALL category is visible.
     */
    fun absorbAllKeepsScan(deskCategory: String, visibleCategory: String, watchingId: String?): Boolean =
        watchingId.isNullOrBlank() && deskCategory == "ALL" &&
            visibleCategory.isNotBlank() && visibleCategory != "ALL"
}
