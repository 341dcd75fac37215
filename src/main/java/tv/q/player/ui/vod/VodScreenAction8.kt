/*
 * Wraps the VOD filter and search state and a no-argument dismiss callback into a function object,
 * so the whole bundle can be passed where () -> Unit is expected and later run as
 * vodScreenLambda8.
 */
package tv.q.player.ui.vod

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import tv.q.player.ui.nav.NavLayout

/**
 * showFilters, showSearch, genres, years and navLayout are read once at construction. The
 * MutableState fields, including pendingSearch with its optional Job, are shared with the creator,
 * so a job stored or cleared by the callee is seen by the creator and by the next invocation.
 */
class VodScreenAction8(
    private val showFilters: Boolean,
    private val showSearch: Boolean,
    private val onDismiss: () -> Unit,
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
) : () -> Unit {

    /**
     * Forwards by name with no added logic, so behaviour on empty genres or years lists is
     * entirely that of vodScreenLambda8.
     */
    override fun invoke(): Unit = vodScreenLambda8(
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
    )
}
