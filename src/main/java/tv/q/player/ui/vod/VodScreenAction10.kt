/*
 * Packages the full VOD screen filter and search state, plus an optional channel and its selection
 * callback, into a no-argument function object, so a caller can hand one ready-made callback to
 * code that expects () -> Unit. Calling it forwards every captured value unchanged to
 * vodScreenLambda10.
 */
package tv.q.player.ui.vod

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.NavLayout

/**
 * Plain values such as showFilters, genres and channel are fixed when the object is built, so
 * showing a change needs a new instance; the MutableState fields are shared references, so writes
 * through them reach the caller's state.
 */
class VodScreenAction10(
    private val showFilters: Boolean,
    private val showSearch: Boolean,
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
    private val channel: Channel?,
    private val onSelect: (Channel) -> Unit,
) : () -> Unit {

    /**
     * Each call passes the same captured references by name, so the object may be invoked any
     * number of times.
     */
    override fun invoke(): Unit = vodScreenLambda10(
        showFilters = showFilters,
        showSearch = showSearch,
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
        channel = channel,
        onSelect = onSelect,
    )
}
