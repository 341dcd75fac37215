/*
 * Captures the widest VOD screen state here and exposes it as a no-argument function object whose
 * call hands everything to vodScreenLambda24. That state covers shared filter and search values, a
 * separate set of hub filter values, category and hub lists, the visible items, library loading
 * state and channel callbacks. Nothing is computed here: the object only holds references fixed at
 * construction and forwards them, so any ordering or validation belongs to vodScreenLambda24 and
 * its callers.
 */
package tv.q.player.ui.vod

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.VodItem
import tv.q.player.ui.components.Hub
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.nav.NavLayout

/**
 * Two parallel filter sets are held: sortValue, yearValue, genreValue and ratingValue, and their
 * hub-prefixed counterparts, which stay separate unless the caller passed the same MutableState
 * for both. hub, hubList, itemsList and isLibrary are snapshot values, while libraryPending,
 * libraryLoading and libraryError are shared states the callee can update for the caller to
 * observe.
 */
class VodScreenAction24(
    private val showFilters: Boolean,
    private val showSearch: Boolean,
    private val onDismiss: (Boolean) -> Unit,
    private val searchVisible: MutableState<Boolean>,
    private val genres: List<String>,
    private val navLayout: NavLayout,
    private val years: List<String>,
    private val viewModel: VodViewModel,
    private val scope: CoroutineScope,
    private val sortMenuOpen: MutableState<Boolean>,
    private val yearMenuOpen: MutableState<Boolean>,
    private val genreMenuOpen: MutableState<Boolean>,
    private val ratingMenuOpen: MutableState<Boolean>,
    private val sortValue: MutableState<VodSort>,
    private val yearValue: MutableState<String>,
    private val genreValue: MutableState<String>,
    private val ratingValue: MutableState<String>,
    private val queryValue: MutableState<String>,
    private val pageValue: MutableState<Int>,
    private val filterSummary: State<String>,
    private val filterActions: VodFilterActions,
    private val context: Context,
    private val pendingSearch: MutableState<Job?>,
    private val scopeFilter: VodCategoryFilters.Scope,
    private val categoryList: List<Category>,
    private val hubList: List<Hub>,
    private val hubSelected: MutableState<Hub?>,
    private val hubSortValue: MutableState<VodSort>,
    private val hubYearValue: MutableState<String>,
    private val hubGenreValue: MutableState<String>,
    private val hubRatingValue: MutableState<String>,
    private val libraryActions: CategoryLibraryActions?,
    private val onLibraryChange: (Boolean) -> Unit,
    private val itemsList: List<VodItem>,
    private val hub: Hub?,
    private val isLibrary: Boolean,
    private val libraryPending: MutableState<String?>,
    private val libraryLoading: MutableState<Boolean>,
    private val libraryError: MutableState<String?>,
    private val onLibraryOpen: (Category) -> Unit,
    private val channel: Channel?,
    private val onChannelChange: (Channel?) -> Unit,
) : () -> Unit {

    // Arguments are passed by name, so reordering the constructor parameters cannot send a value
    // to the wrong parameter; repeated calls reuse the same captured references.
    override fun invoke(): Unit = vodScreenLambda24(
        showFilters = showFilters,
        showSearch = showSearch,
        onDismiss = onDismiss,
        searchVisible = searchVisible,
        genres = genres,
        navLayout = navLayout,
        years = years,
        viewModel = viewModel,
        scope = scope,
        sortMenuOpen = sortMenuOpen,
        yearMenuOpen = yearMenuOpen,
        genreMenuOpen = genreMenuOpen,
        ratingMenuOpen = ratingMenuOpen,
        sortValue = sortValue,
        yearValue = yearValue,
        genreValue = genreValue,
        ratingValue = ratingValue,
        queryValue = queryValue,
        pageValue = pageValue,
        filterSummary = filterSummary,
        filterActions = filterActions,
        context = context,
        pendingSearch = pendingSearch,
        scopeFilter = scopeFilter,
        categoryList = categoryList,
        hubList = hubList,
        hubSelected = hubSelected,
        hubSortValue = hubSortValue,
        hubYearValue = hubYearValue,
        hubGenreValue = hubGenreValue,
        hubRatingValue = hubRatingValue,
        libraryActions = libraryActions,
        onLibraryChange = onLibraryChange,
        itemsList = itemsList,
        hub = hub,
        isLibrary = isLibrary,
        libraryPending = libraryPending,
        libraryLoading = libraryLoading,
        libraryError = libraryError,
        onLibraryOpen = onLibraryOpen,
        channel = channel,
        onChannelChange = onChannelChange,
    )
}
