/*
 * Pure helpers that pick where the channel guide starts, resumes and lands: the category and
 * channel to target at startup, the row index to focus, and whether landing or following should
 * happen yet. Blank ids are treated as absent throughout, and several helpers fall back from the
 * watching id to the last-played one. Callers pass id lists and indexes and apply the returned
 * indexes or flags themselves.
 */
package tv.q.player.ui.nav

/** Startup category/item targets (pure). */
object GuideResume {
    data class StartupTarget(val categoryId: String, val channelId: String?)

    fun startupTarget(savedCategory: String?, playingId: String?, lastPlayed: String?): StartupTarget {
        /**
         * A null or blank saved category falls back to the ALL category id.
         */
        val cat = savedCategory?.takeIf { it.isNotBlank() } ?: "ALL"
        /**
         * The playing channel wins over the last played one, and if both are blank the channel
         * stays null.
         */
        val ch = playingId?.takeIf { it.isNotBlank() } ?: lastPlayed?.takeIf { it.isNotBlank() }
        return StartupTarget(cat, ch)
    }

    /** Initial focus index inside the current category. */
    fun landItemIndex(
        ids: List<String>,
        watchingId: String?,
        lastInCat: String?,
        lastPlayed: String?,
    ): Int = LiveMemory.highlightIndex(
        ids,
        lastInCat?.takeIf { it.isNotBlank() } ?: lastPlayed?.takeIf { it.isNotBlank() },
        watchingId?.takeIf { it.isNotBlank() },
        true,
    )

    /** Snap cursor to watching id in current list; else clamp existing cursor. */
    fun snapInCurrentList(ids: List<String>, watchingId: String?, currentIndex: Int): Int {
        // A null watching id maps to -1, the same as an id that is not in the list.
        val w = watchingId?.let { ids.indexOf(it) } ?: -1
        // A negative current index, such as -1, is clamped to row 0.
        return if (w >= 0) w else currentIndex.coerceAtLeast(0)
    }

    /** The watching id to resume, falling back to [lastPlayed] when [watchingId] is blank. */
    fun resumeWatchingId(watchingId: String?, lastPlayed: String?): String? =
        watchingId?.takeIf { it.isNotBlank() } ?: lastPlayed?.takeIf { it.isNotBlank() }

    /** Quick start needs a playlist and a channel id to resume. */
    fun shouldQuickStart(hasPlaylist: Boolean, lastChannelId: String?): Boolean =
        hasPlaylist && !lastChannelId.isNullOrBlank()

    /**
     * Returns the index to snap to, or null when no id resolves, the id is not in the list, or
     * focus is already on it.
     */
    fun hubSnapIndex(
        ids: List<String>,
        watchingId: String?,
        lastPlayed: String?,
        currentIndex: Int,
    ): Int? {
        val id = watchingId?.takeIf { it.isNotBlank() }
            ?: lastPlayed?.takeIf { it.isNotBlank() }
            ?: return null
        val idx = ids.indexOf(id).takeIf { it >= 0 } ?: return null
        return idx.takeIf { it != currentIndex }
    }

    /**
     * Index of the `ALL` category when [needAll] is set and it exists;
     * otherwise the current category is kept.
     */
    fun resumeCategoryIndex(
        catIds: List<String>,
        currentIndex: Int,
        needAll: Boolean,
    ): Int {
        if (!needAll) return currentIndex
        // Example: catIds [MOVIES, ALL] with needAll gives 1, and a list without ALL keeps the
        // current index.
        val a = catIds.indexOf("ALL")
        return if (a >= 0) a else currentIndex
    }

    /**
     * Target for the guide landing on a player Back.
     */
    data class PlayerBackLand(
        val categoryIndex: Int,
        val itemIndex: Int,
        val switchToAll: Boolean,
        /** True when both the categories and the visible items are non-empty. */
        val ready: Boolean,
    )

    fun playerBackLand(
        catIds: List<String>,
        visibleIds: List<String>,
        catId: String,
        watchingId: String?,
    ): PlayerBackLand {
        /**
         * An unknown category id lands on category 0, and a watching id that is not visible lands
         * on item 0.
         */
        val cat = catIds.indexOf(catId).takeIf { it >= 0 } ?: 0
        val watching = watchingId?.takeIf { it.isNotBlank() }
        val item = watching?.let { visibleIds.indexOf(it).takeIf { i -> i >= 0 } } ?: 0
        /**
         * switchToAll is always false here, and ready tells the caller whether the indexes point
         * into non-empty lists.
         */
        return PlayerBackLand(
            categoryIndex = cat,
            itemIndex = item,
            switchToAll = false,
            ready = catIds.isNotEmpty() && visibleIds.isNotEmpty(),
        )
    }

    /**
     * Where focus goes once the pane is open: from the player, straight to the
     * list; otherwise to the categories.
     */
    fun openPane(fromPlayer: Boolean): NavPane =
        if (fromPlayer) NavPane.Content else NavPane.Categories

    /** Resume never asks to switch to the ALL category. */
    fun needsAllCategory(
        ids: List<String>,
        watchingId: String?,
        lastPlayed: String?,
        catId: String,
    ): Boolean = false

    /**
     * A nav-driven category change is followed only once the category is
     * synced and no resume is pending.
     */
    fun shouldFollowNavCategory(resumePending: Boolean, catSynced: Boolean): Boolean =
        !resumePending && catSynced

    /** Land only on a non-empty list that has not been landed on yet. */
    fun shouldLand(visibleEmpty: Boolean, alreadyLanded: Boolean): Boolean =
        !visibleEmpty && !alreadyLanded
}
