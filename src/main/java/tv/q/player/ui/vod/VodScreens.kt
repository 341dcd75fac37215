/*
 * Movie and series hub screens each bind a VodViewModel to their content kind once, then hand the
 * layout to GridPage with the matching hub. A private Saver stores a MovieDetailTrail as a list
 * for saved-state restoration.
 */
package tv.q.player.ui.vod

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.components.ArtworkPrefetch
import tv.q.player.ui.components.ArtworkWindow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.player.SeriesResume
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

/**
 * listSaver stores the list from save() and rebuilds the trail through MovieDetailTrail.restore,
 * so both must agree on element order.
 */
private val MovieDetailTrailSaver: Saver<MovieDetailTrail, Any> = listSaver(
    save = { it.save() },
    restore = { MovieDetailTrail.restore(it) },
)

/** Movies hub: binds the model to movies and shows the grid page. */
@Composable
fun MoviesScreen(
    onHub: (Hub) -> Unit,
    onOpenFilm: (String) -> Unit,
    setCat: String = "",
    onPlay: (PlayArgs) -> Unit = {},
    model: VodViewModel = koinViewModel(),
    onManage: (String) -> Unit = { onHub(Hub.Settings) },
    onHome: () -> Unit = { onHub(Hub.Home) },
) {
    // Keyed on Unit, bind runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { model.bind("MOVIE") }
    GridPage(Hub.Movies, onHub, onOpenFilm, onPlay, model, setCat, onManage, onHome)
}

/** Series hub: same structure as Movies, bound to series. */
@Composable
fun SeriesScreen(
    onHub: (Hub) -> Unit,
    onOpen: (String) -> Unit,
    query: String = "",
    onPlay: (PlayArgs) -> Unit = {},
    model: VodViewModel = koinViewModel(),
    onManage: (String) -> Unit = { onHub(Hub.Settings) },
    onBrowse: () -> Unit = { onHub(Hub.Home) },
) {
    // The same once-per-entry binding, with the series kind.
    LaunchedEffect(Unit) { model.bind("SERIES") }
    GridPage(Hub.Series, onHub, onOpen, onPlay, model, query, onManage, onBrowse)
}

/*
 * Shows the detail page for a movie or a series, built from cached data first and then refreshed
 * through VodViewModel. Every piece of per-item state is remembered under detailId, so changing it
 * resets that state and reruns the loading effects. Series load their episodes and pick a resume
 * episode, both from stored progress and again whenever the live watch map changes. Movies stream
 * recommendations for the loaded item, and choosing one pushes it onto a saveable trail, which
 * changes detailId.
 */
@Composable
fun DetailScreen(
    rawId: String,
    premium: Boolean,
    openPlayback: (PlayArgs) -> Unit,
    onBack: () -> Unit,
    vm: VodViewModel = koinViewModel(),
) {
    // The routes name them so: the seriesDetail route passes premium = true for a series.
    val id = rawId
    val series = premium
    val onPlay = openPlayback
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
                    { YoutubeTrailer.open(ctx, v.youtubeTrailer, v.name, "series") },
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
                        { YoutubeTrailer.open(ctx, v.youtubeTrailer, v.name, "movie") },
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

/*
 * Renders a series detail screen with a header (poster, title, metadata, plot, action buttons)
 * above a seasons list and the selected season's episode list. Episodes are grouped by season and
 * sorted, and a single SeriesDetailState cursor (pane, action, season and episode indices) drives
 * highlighting and scrolling. Key presses, clicks and row callbacks all replace that state through
 * a `{ state = it }` setter. Launched effects keep the cursor in range, aligned with the resume
 * plan and scrolled into view.
 */
/**
 * Stateless apart from its cursor and list positions: data and loading/error flags come in, and
 * every outcome leaves through the favourite, play, trailer and back callbacks.
 */
@Composable
private fun SeriesDetailLayout(
    item: VodItem,
    episodes: List<Episode>,
    loading: Boolean,
    error: Boolean,
    favourite: Boolean,
    /** Episode to resume from, or null when there is none. */
    episode: Episode?,
    continues: Map<String, ContinueItem>,
    onFavourite: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onTrailer: () -> Unit,
    onBack: () -> Unit,
) {
    val c = localQ.current
    // Remember derived collection state per episode-list identity, not every recomposition.
    val grouped = remember(episodes) {
        // Seasons come out in ascending key order, and episodes within each season are ordered by
        // episodeNum. For example, S2E3, S1E2, S1E1 becomes {1: [E1, E2], 2: [E3]}.
        episodes.groupBy { it.season }.toSortedMap().mapValues { (_, items) ->
            items.sortedWith(compareBy<Episode> { it.episodeNum })
        }
    }
    // state.seasonIndex is a position in this sorted list, not a season number. With seasons 1 and
    // 3, index 1 means season 3.
    val seasons = remember(grouped) { grouped.keys.toList() }
    // Recomputed only when the series, the episode list or the resume episode's id changes, so
    // navigation does not move the plan.
    val resumePlan = remember(item.id, episodes, episode?.id) {
        SeriesResume.land(episodes, episode)
    }
    // Keyed on item.id, so opening another series discards the old cursor and starts at the resume
    // plan.
    val stateHolder = remember(item.id) {
        mutableStateOf(SeriesDetailState(seasonIndex = resumePlan.seasonIndex, episodeIndex = resumePlan.episodeIndex))
    }
    var state by stateHolder
    // getOrNull gives a null season and an empty episode list for an empty or stale index instead
    // of throwing.
    val seasonNumber = seasons.getOrNull(state.seasonIndex)
    val currentEpisodes = grouped[seasonNumber].orEmpty()
    // Builds a small window of artwork URLs around the selected episode, three behind and one
    // ahead. An episode with no candidate image contributes null.
    val preview = remember(currentEpisodes, state.episodeIndex, item.backdrop, item.poster) {
        ArtworkWindow.urls(
            // Episode still artwork, falling back to the series backdrop and poster.
            currentEpisodes.map { candidate ->
                EpisodePreview.artwork(candidate.still, item.backdrop, item.poster).firstOrNull()
            },
            state.episodeIndex,
            behind = 3,
            ahead = 1,
        )
    }
    ArtworkPrefetch(preview, 384, 216)
    // The label list depends on whether a resume episode exists and on the favourite flag. Its
    // size also bounds actionIndex in the key reducer.
    val actions = SeriesResume.actionLabels(
        canResume = episode != null,
        favourited = favourite,
    )
    val root = remember { FocusRequester() }
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()

    // Asks for focus once on first composition. runCatching keeps a failed request from crashing
    // the screen.
    LaunchedEffect(Unit) { runCatching { root.requestFocus() } }
    // The state may be seeded before episodes arrive, so the resume plan is re-applied whenever it
    // or the episode count changes. Without a resume episode the cursor is left where the user put
    // it.
    LaunchedEffect(resumePlan.seasonIndex, resumePlan.episodeIndex, episode?.id, episodes.size) {
        if (episode != null) {
            state = state.copy(
                seasonIndex = resumePlan.seasonIndex,
                episodeIndex = resumePlan.episodeIndex,
            )
        }
    }
    // Keep the selected season and episode scrolled into view unless the lists follow the finger.
    val followFinger = listsFollowFinger()
    // coerceIn clamps a cursor that briefly outruns a shrunken list, so scrollToItem gets a valid
    // index.
    LaunchedEffect(state.seasonIndex, seasons.size, followFinger) {
        if (!followFinger && seasons.isNotEmpty()) runCatching {
            seasonListState.scrollToItem(state.seasonIndex.coerceIn(0, seasons.lastIndex))
        }
    }
    LaunchedEffect(state.episodeIndex, currentEpisodes.size, followFinger) {
        if (!followFinger && currentEpisodes.isNotEmpty()) runCatching {
            episodeListState.scrollToItem(state.episodeIndex.coerceIn(0, currentEpisodes.lastIndex))
        }
    }
    // Reset the episode cursor when it points past the end of the current season's episodes.
    LaunchedEffect(currentEpisodes.size) {
        // Example: at index 8 in a ten-episode season, switching to a four-episode season resets
        // to 0. This effect runs only when the size changes, so a same-size season keeps the
        // index.
        if (state.episodeIndex > currentEpisodes.lastIndex) state = state.copy(episodeIndex = 0)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 34.dp, vertical = 24.dp)
            .focusRequester(root)
            .focusable()
            .onPreviewKeyEvent { event ->
            val native = event.nativeKeyEvent
            // Keys with no D-pad mapping return false and stay available to other handlers.
            val dpad = keyToDpad(native.keyCode) ?: return@onPreviewKeyEvent false
            // Only key-down acts, but mapped keys return true for both down and up, so neither
            // event reaches anything else.
            if (event.type == KeyEventType.KeyDown) {
                when (dpad) {
                    // repeatCount of 0 stops a held OK from firing again, while held direction
                    // keys repeat through the reducer.
                    Dpad.Ok -> if (native.repeatCount == 0) state.activate(
                        currentEpisodes, actions, episode, episodes, onFavourite, onTrailer, onBack,
                        onPlay, stateHolder, item,
                    )
                    Dpad.Back -> onBack()
                    else -> state = SeriesDetailNav.reduce(
                        state = state,
                        key = dpad,
                        actionCount = actions.size,
                        seasonCount = seasons.size,
                        episodeCount = currentEpisodes.size,
                    )
                }
            }
            true
        },
    ) {
        // The header has a fixed height, and the season and episode panes below share whatever
        // height remains.
        Row(Modifier.fillMaxWidth().height(226.dp)) {
            Box(
                Modifier.width(136.dp).fillMaxHeight().clip(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.TopStart,
            ) { Artwork(item.poster, item.name, Modifier.fillMaxSize()) }
            Spacer(Modifier.width(22.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    QMark(Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("SERIES", color = c.ice, fontSize = 11.sp, fontFamily = outfit, letterSpacing = 3.sp)
                }
                Spacer(Modifier.height(5.dp))
                Text(item.name, color = c.text, fontSize = 30.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // listOfNotNull drops missing fields, so a series without a year shows "genre ·
                // rating" with no dangling separator.
                Text(listOfNotNull(item.year, item.genre, item.rating).joinToString("  ·  "), color = c.muted, fontSize = 13.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Text(item.plot.orEmpty(), color = c.text, fontSize = 14.sp, fontFamily = outfit, maxLines = 4, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // A button is highlighted only while the actions pane is active and its index
                    // matches. A click routes through the same row handler and state setter as the
                    // keyboard path.
                    actions.forEachIndexed { index, label ->
                        NavHighlightBox(index == 0, state.pane == SeriesDetailPane.Actions && state.actionIndex == index, {
                            seriesActionTap(index, stateHolder, actions, episode, currentEpisodes, episodes, onFavourite, onTrailer, onBack, onPlay, item)
                        }, cornerRadius = 8.dp) {
                            Text(label, color = c.text, fontSize = 13.sp, fontFamily = outfit, modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.width(205.dp).fillMaxHeight()) {
                Text("SEASONS", color = c.muted, fontSize = 11.sp, fontFamily = outfit, letterSpacing = 2.sp, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp))
                // When there are no seasons, loading wins over error, and error wins over the
                // plain empty message.
                if (seasons.isEmpty()) Text(if (loading) "Loading episodes…" else if (error) "Could not load episodes. Back and reopen to retry." else "No episodes available.", color = c.muted, fontSize = 13.sp, fontFamily = outfit, modifier = Modifier.padding(8.dp))
                else LazyColumn(Modifier.fillMaxSize(), state = seasonListState, userScrollEnabled = listsFollowFinger()) {
                    // Season rows receive the shared setter, so touching a season moves the cursor
                    // exactly as the D-pad would.
                    seriesSeasonItems(seasons, stateHolder, c, grouped, grouped.mapValues { (_, list) -> list.count { VodWatch.of(continues[it.id]) == WatchMark.Watched } })
                }
            }
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Falls back to a bare heading when no season is selected.
                val label = seasonNumber?.let { "SEASON $it  ·  EPISODES" } ?: "EPISODES"
                Text(label, color = c.muted, fontSize = 11.sp, fontFamily = outfit, letterSpacing = 2.sp, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp))
                LazyColumn(Modifier.fillMaxSize(), state = episodeListState, userScrollEnabled = listsFollowFinger()) {
                    // Rows are keyed by episode id, so items keep their identity when the season's
                    // list is replaced.
                    itemsIndexed(currentEpisodes, key = { _, episode -> episode.id }) { index, episode ->
                        seriesEpisodeRow(index, episode, state, continues, onPlay, item, c) { state = it }
                    }
                }
            }
        }
    }
}

/** One episode row: the highlight box around [EpisodeHighlight]; a click selects and plays it. */
@Composable
private fun seriesEpisodeRow(
    index: Int,
    episode: Episode,
    state: SeriesDetailState,
    continues: Map<String, ContinueItem>,
    onPlay: (PlayArgs) -> Unit,
    item: VodItem,
    c: QTokens,
    setState: (SeriesDetailState) -> Unit,
) {
    val previewSource = remember(episode.id) { mutableStateOf<String?>(null) }
    NavHighlightBox(false, state.pane == SeriesDetailPane.Episodes && state.episodeIndex == index, {
        setState(state.copy(pane = SeriesDetailPane.Episodes, episodeIndex = index))
        playEpisode(episode, onPlay = onPlay, item = item)
    }, Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        EpisodeHighlight(episode, c, item, previewSource, continues)
    }
}

/*
 * Turns remote presses and taps on the series detail screen into state changes or playback
 * requests. activate() routes by the focused pane: actions go to activateAction(), a season moves
 * focus to its episodes, and an episode is played. seriesActionTap() first moves focus to the
 * tapped action and then runs the same action logic. All of them share one
 * MutableState<SeriesDetailState>, and each playback request is built by playEpisode().
 */
/**
 * The title shown is the series name and the episode name joined by a dot, and only fromStart sets
 * source to "start", which the player reads as start over.
 */
private fun playEpisode(ep: Episode, fromStart: Boolean = false, onPlay: (PlayArgs) -> Unit, item: VodItem) {
    onPlay(PlayArgs("EPISODE", ep.id, ep.streamUrl, "${item.name} · ${ep.name}", ep.still, false, source = if (fromStart) "start" else "", seriesId = ep.seriesId))
}

private fun SeriesDetailState.activate(
    episodes: List<Episode>,
    actionLabels: List<String>,
    ripple: Episode?,
    allEpisodes: List<Episode>,
    onSaveMyList: () -> Unit,
    onSearchTrailer: () -> Unit,
    onBack: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    state: MutableState<SeriesDetailState>,
    item: VodItem,
) {
    // In Seasons, pressing only moves to the Episodes pane at its first row; in Episodes, an
    // episodeIndex out of range does nothing.
    when (pane) {
        SeriesDetailPane.Actions -> activateAction(actionLabels, ripple, episodes, allEpisodes, onSaveMyList, onSearchTrailer, onBack, onPlay, item, state, actionIndex)
        SeriesDetailPane.Seasons -> state.value = copy(pane = SeriesDetailPane.Episodes, episodeIndex = 0)
        SeriesDetailPane.Episodes -> episodes.getOrNull(episodeIndex)?.let { playEpisode(it, onPlay = onPlay, item = item) }
    }
}

private fun activateAction(
    actionLabels: List<String>,
    ripple: Episode?,
    episodes: List<Episode>,
    allEpisodes: List<Episode>,
    onSaveMyList: () -> Unit,
    onSearchTrailer: () -> Unit,
    onBack: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    item: VodItem,
    seriesDetailState: MutableState<SeriesDetailState>,
    i: Int,
) {
    // Actions are matched by their label text, so these strings must equal the labels shown, and
    // an unknown label or out-of-range index is ignored. Resume prefers ripple and Play ignores
    // it. Play and From start fall back to the earliest episode, ordered by season then
    // episodeNum, so season 1 episode 2 beats season 2 episode 1.
    when (actionLabels.getOrNull(i)) {
        "Resume" -> (ripple ?: episodes.getOrNull(seriesDetailState.value.episodeIndex))?.let { playEpisode(it, onPlay = onPlay, item = item) }
        "Play" -> episodes.getOrNull(seriesDetailState.value.episodeIndex)?.let { playEpisode(it, onPlay = onPlay, item = item) }
            ?: allEpisodes.minWithOrNull(compareBy<Episode>({ it.season }, { it.episodeNum }))?.let { playEpisode(it, onPlay = onPlay, item = item) }
        "From start" -> (ripple ?: episodes.getOrNull(seriesDetailState.value.episodeIndex))?.let { playEpisode(it, fromStart = true, onPlay = onPlay, item = item) }
            ?: allEpisodes.minWithOrNull(compareBy<Episode>({ it.season }, { it.episodeNum }))?.let { playEpisode(it, fromStart = true, onPlay, item) }
        "Trailer" -> onSearchTrailer()
        "Add to Mylist", "Added to Mylist" -> onSaveMyList()
        "Back" -> onBack()
    }
}

private fun seriesActionTap(
    index: Int,
    seriesDetailState: MutableState<SeriesDetailState>,
    actionLabels: List<String>,
    ripple: Episode?,
    episodes: List<Episode>,
    allEpisodes: List<Episode>,
    onSaveMyList: () -> Unit,
    onSearchTrailer: () -> Unit,
    onBack: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    item: VodItem,
) {
    // Focus moves to the tapped action even when its label matches no case.
    seriesDetailState.value = seriesDetailState.value.copy(pane = SeriesDetailPane.Actions, actionIndex = index)
    activateAction(actionLabels, ripple, episodes, allEpisodes, onSaveMyList, onSearchTrailer, onBack, onPlay, item, seriesDetailState, index)
}

private fun LazyListScope.seriesSeasonItems(
    seasons: List<Int>,
    seriesDetailState: MutableState<SeriesDetailState>,
    tokens: QTokens,
    episodesBySeason: Map<Int, List<Episode>>,
    watchedBySeason: Map<Int, Int>,
) {
    // Rows are keyed by the season number itself
    itemsIndexed(seasons, key = { _, season -> season }) { i, season ->
        val detail = seriesDetailState.value
        // A season missing from either map shows 0, and tapping selects it (its first episode,
        // SeriesDetailSeasonClick) without opening its episodes.
        SeasonRow(
            tokens = tokens,
            season = season,
            episodeCount = episodesBySeason[season]?.size ?: 0,
            watchedCount = watchedBySeason[season] ?: 0,
            selected = detail.pane == SeriesDetailPane.Seasons && detail.seasonIndex == i,
            onTap = { seriesDetailState.value = seriesDetailState.value.copy(pane = SeriesDetailPane.Seasons, seasonIndex = i, episodeIndex = 0) },
        )
    }
}

/** One season in the seasons list: its number and how many of its episodes are watched. */
@Composable
private fun SeasonRow(
    tokens: QTokens,
    season: Int,
    episodeCount: Int,
    watchedCount: Int,
    selected: Boolean,
    onTap: () -> Unit,
) {
    NavHighlightBox(false, selected, onTap, Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Season $season", color = tokens.text, fontSize = 15.sp, fontFamily = outfit, modifier = Modifier.weight(1f))
            Text("$watchedCount/$episodeCount", color = tokens.muted, fontSize = 12.sp, fontFamily = outfit)
        }
    }
}
