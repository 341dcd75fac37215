/*
 * Shows the detail page for a movie or a series, built from cached data first and then refreshed
 * through VodViewModel. Every piece of per-item state is remembered under detailId, so changing it
 * resets that state and reruns the loading effects. Series load their episodes and pick a resume
 * episode, both from stored progress and again whenever the live watch map changes. Movies stream
 * recommendations for the loaded item, and choosing one pushes it onto a saveable trail, which
 * changes detailId.
 */
package tv.q.player.ui.vod

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.player.SeriesResume
import tv.q.player.ui.theme.LocalQ

@Composable
fun DetailScreen(
    id: String,
    series: Boolean,
    onPlay: (PlayArgs) -> Unit,
    onBack: () -> Unit,
    vm: VodViewModel = koinViewModel(),
) {
    // The trail survives configuration changes through MovieDetailTrailSaver, and its keys restart
    // it at the requested id when the route arguments change.
    var movieTrail by rememberSaveable(id, series, stateSaver = MovieDetailTrailSaver) { mutableStateOf(MovieDetailTrail.start(id)) }
    val currentVisit = movieTrail.current
    // Series always show the requested id; movies show the current entry of the related-movie trail.
    val detailId = if (series) id else currentVisit.movieId

    fun movieBack() {
        onBack()
    }

    // Back is intercepted only for movies, and it leaves through onBack just like the layout's own
    // back action.
    BackHandler(enabled = !series) {
        movieBack()
    }
    // These start at defaults for each detailId until the effect below fills them. Only series
    // start with episodes loading, and only movies start with suggestions loading.
    var item by remember(detailId) { mutableStateOf<VodItem?>(null) }
    var eps by remember(detailId) { mutableStateOf<List<Episode>>(emptyList()) }
    var fav by remember(detailId) { mutableStateOf(false) }
    var resumeAt by remember(detailId) { mutableStateOf(0L) }
    var resumeEpisode by remember(detailId) { mutableStateOf<Episode?>(null) }
    var episodeLoading by remember(detailId) { mutableStateOf(series) }
    var episodeError by remember(detailId) { mutableStateOf(false) }
    var suggestions by remember(detailId) { mutableStateOf<List<VodItem>>(emptyList()) }
    var suggestionsLoading by remember(detailId) { mutableStateOf(!series) }
    var suggestionsError by remember(detailId) { mutableStateOf(false) }
    val watchById by vm.watchById.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Cached detail, episodes, favourite state and resume position come first so the page can draw
    // at once. A null from the fresh detail call keeps the cached item.
    LaunchedEffect(detailId) {
        item = vm.cachedDetail(detailId)
        if (series) eps = vm.cachedEpisodes(detailId)
        fav = vm.isFav(detailId)
        resumeAt = vm.progress(detailId)?.positionMs ?: 0L
        item = vm.detail(detailId) ?: item
        if (!series) {
            resumeEpisode = null
            return@LaunchedEffect
        }
        // Cancellation is rethrown so that leaving this detailId is not shown as an episode error.
        // The finally block clears the loading flag on success, failure and cancellation alike.
        try {
            eps = vm.episodes(detailId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            episodeError = true
        } finally {
            episodeLoading = false
        }
        // If the fresh episode call failed, eps still holds the cached list, so the pick uses that
        // list.
        resumeEpisode = SeriesResume.pick(eps, vm.progressFor(eps.map { it.id }))
    }
    // Re-pick the series resume episode whenever the episodes or the live progress map change.
    LaunchedEffect(detailId, eps, watchById) {
        if (series && eps.isNotEmpty()) resumeEpisode = SeriesResume.pick(eps, eps.mapNotNull { watchById[it.id] })
    }
    val v = item
    // The effect is keyed on identity fields rather than the item itself, so a refreshed copy with
    // the same id, category and playlist does not restart the recommendation flow.
    LaunchedEffect(v?.id, v?.categoryId, v?.playlistId, series) {
        v ?: return@LaunchedEffect
        if (series) return@LaunchedEffect
        suggestions = emptyList()
        suggestionsError = false
        // When the policy finds no category, no spinner is shown.
        suggestionsLoading = MovieDetailPolicy.category(v) != null
        try {
            // Each emission replaces the whole list, so a flow that emits twice shows only the
            // latest result.
            vm.movieRecommendations(v).collect {
                suggestions = it
                suggestionsLoading = false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            suggestions = emptyList()
            suggestionsError = true
            suggestionsLoading = false
        }
    }

    Box(Modifier.fillMaxSize().background(LocalQ.current.bg)) {
        if (v != null) {
            // The backdrop is used when present, otherwise the poster.
            Artwork(v.backdrop ?: v.poster, v.name, Modifier.fillMaxSize())
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(Color(0x660B0D10), Color(0xEE0B0D10), Color(0xFF0B0D10)),
                    ),
                ),
            )
            if (series) {
                SeriesDetailLayout(
                    v, eps, episodeLoading, episodeError, fav, resumeEpisode, watchById,
                    {
                        scope.launch {
                            vm.toggleFavorite(v)
                        }
                        // The flag flips straight away instead of waiting for toggleFavorite to
                        // finish.
                        fav = !fav
                    },
                    onPlay,
                    { },
                    onBack,
                )
            } else {
                // Keying on the trail entry rebuilds the layout's remembered state for each
                // visited movie.
                key(currentVisit.stateKey) {
                    MovieDetailLayout(
                        v, fav, resumeAt, suggestions, suggestionsLoading, suggestionsError, watchById,
                        {
                            scope.launch {
                                vm.toggleFavorite(v)
                            }
                            fav = !fav
                        },
                        onPlay,
                        { },
                        { movieBack() },
                        { movieId: String ->
                            movieTrail = movieTrail.push(movieId)
                        },
                    )
                }
            }
        }
    }
}
