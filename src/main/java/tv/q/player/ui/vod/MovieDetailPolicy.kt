/*
 * Holds the movie detail rules: which category drives recommendations, how candidates are
 * filtered, which action buttons appear and how D-pad keys move focus. reduce is a pure function
 * from a state, a key and the current list sizes to the next state. Callers therefore keep its
 * result and must pass fresh counts each time.
 */
package tv.q.player.ui.vod

import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.ui.menu.FavouriteMenu
import tv.q.player.ui.nav.Dpad

internal object MovieDetailPolicy {
    const val queryLimit = 48
    /**
     * The maximum number of recommendations returned.
     */
    const val limit = 12

    // Pseudo categories (all, favourites, user lists) give no recommendations.
    fun category(current: VodItem): String? {
        val categoryId = current.categoryId
        return categoryId
            .takeIf {
                // Non-movie items also yield null, so they never get recommendations.
                current.kind == MediaKind.MOVIE && !it.isNullOrBlank() &&
                    it != "ALL" && it != "FAV" && !it.startsWith("LIST:")
            }
    }

    fun recommendations(current: VodItem, candidates: List<VodItem>): List<VodItem> {
        val categoryId = category(current) ?: return emptyList()
        // The sequence is lazy, so scanning stops once twelve distinct movies from the same
        // playlist and category are found, excluding the current one.
        return candidates.asSequence()
            .filter {
                it.kind == MediaKind.MOVIE && it.playlistId == current.playlistId &&
                    it.categoryId == categoryId && it.id != current.id
            }
            .distinctBy(VodItem::id)
            .take(limit)
            .toList()
    }

    /**
     * With canResume true the list is Resume, From start, the My List label, Trailer and Back,
     * five labels in all. Otherwise Play replaces the first two, giving four.
     */
    fun actionLabels(canResume: Boolean, favourite: Boolean): List<String> = buildList {
        if (canResume) add("Resume")
        add(if (canResume) "From start" else "Play")
        add(FavouriteMenu.myListLabel(favourite))
        add("Trailer")
        add("Back")
    }

    fun reduce(
        state: MovieDetailState,
        key: Dpad,
        actionCount: Int,
        suggestionCount: Int,
    ): MovieDetailState {
        // With an empty list the last index is 0, so coerceIn never receives an inverted range.
        val lastAction = (actionCount - 1).coerceAtLeast(0)
        val lastSuggestion = (suggestionCount - 1).coerceAtLeast(0)
        // Clamp the incoming state to the current list sizes before moving.
        var next = state.copy(
            pane = if (suggestionCount <= 0) MovieDetailPane.Actions else state.pane,
            actionIndex = state.actionIndex.coerceIn(0, lastAction),
            suggestionIndex = state.suggestionIndex.coerceIn(0, lastSuggestion),
        )
        // Example: a suggestionIndex of 7 with 3 suggestions is first clamped to 2. Right then
        // stays at 2, and Left moves to 1.
        when (next.pane) {
            MovieDetailPane.Actions -> when (key) {
                Dpad.Left -> next = next.copy(actionIndex = (next.actionIndex - 1).coerceAtLeast(0))
                Dpad.Right -> next = next.copy(actionIndex = (next.actionIndex + 1).coerceAtMost(lastAction))
                // Down enters the suggestions pane only when there are suggestions. With an empty
                // list the pane was already forced to Actions above.
                Dpad.Down -> if (suggestionCount > 0) {
                    next = next.copy(pane = MovieDetailPane.Suggestions)
                }
                Dpad.Up -> Unit
                Dpad.Back -> Unit
                Dpad.Ok -> Unit
            }
            MovieDetailPane.Suggestions -> when (key) {
                Dpad.Left -> next = next.copy(
                    suggestionIndex = (next.suggestionIndex - 1).coerceAtLeast(0),
                )
                Dpad.Right -> next = next.copy(
                    suggestionIndex = (next.suggestionIndex + 1).coerceAtMost(lastSuggestion),
                )
                // Up and Back both return to the actions pane and keep suggestionIndex, so the
                // next Down lands on the same poster.
                Dpad.Up, Dpad.Back -> next = next.copy(pane = MovieDetailPane.Actions)
                Dpad.Down, Dpad.Ok -> Unit
            }
        }
        return next
    }
}
