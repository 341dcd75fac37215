/*
 * Bundles the hub-scoped filter state with the category and hub lists into a no-argument callback
 * that calls vodScreenLambda9. That state is the selected hub, its sort, year, genre and rating
 * values, the query, the page and a pending marker.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import tv.q.player.data.model.Category
import tv.q.player.ui.components.Hub
import tv.q.player.ui.home.CategoryLibraryActions

/**
 * The field named scope is a VodCategoryFilters.Scope rather than a coroutine scope, and no
 * coroutine scope is held, so this callback launches nothing itself.
 */
class VodScreenAction9(
    private val showFilters: Boolean,
    private val showSearch: Boolean,
    private val genres: List<String>,
    private val hub: Hub?,
    private val hubSelected: MutableState<Hub?>,
    private val hubSortValue: MutableState<VodSort>,
    private val scope: VodCategoryFilters.Scope,
    private val categoryList: List<Category>,
    private val hubList: List<Hub>,
    private val hubYearValue: MutableState<String>,
    private val hubGenreValue: MutableState<String>,
    private val hubRatingValue: MutableState<String>,
    private val hubQuery: MutableState<String>,
    private val hubPage: MutableState<Int>,
    private val hubPending: MutableState<String?>,
    private val libraryActions: CategoryLibraryActions?,
    private val filterSummary: State<String>,
) : () -> Unit {

    /**
     * libraryActions may be null and is forwarded as is.
     */
    override fun invoke(): Unit = vodScreenLambda9(
        showFilters = showFilters,
        showSearch = showSearch,
        genres = genres,
        hub = hub,
        hubSelected = hubSelected,
        hubSortValue = hubSortValue,
        scope = scope,
        categoryList = categoryList,
        hubList = hubList,
        hubYearValue = hubYearValue,
        hubGenreValue = hubGenreValue,
        hubRatingValue = hubRatingValue,
        hubQuery = hubQuery,
        hubPage = hubPage,
        hubPending = hubPending,
        libraryActions = libraryActions,
        filterSummary = filterSummary,
    )
}
