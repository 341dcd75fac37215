/*
 * Renders a series detail screen with a header (poster, title, metadata, plot, action buttons)
 * above a seasons list and the selected season's episode list. Episodes are grouped by season and
 * sorted, and a single SeriesDetailState cursor (pane, action, season and episode indices) drives
 * highlighting and scrolling. Key presses, clicks and row callbacks all replace that state through
 * a `{ state = it }` setter. Launched effects keep the cursor in range, aligned with the resume
 * plan and scrolled into view.
 */
package tv.q.player.ui.vod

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.components.ArtworkPrefetch
import tv.q.player.ui.components.ArtworkWindow
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.player.SeriesResume
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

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
    canResume: Boolean,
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
    var state by remember(item.id) {
        mutableStateOf(SeriesDetailState(seasonIndex = resumePlan.seasonIndex, episodeIndex = resumePlan.episodeIndex))
    }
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
    ArtworkPrefetch(preview, width = 384, height = 216)
    // The label list depends on whether a resume episode exists and resume is allowed. Its size
    // also bounds actionIndex in the key reducer.
    val actions = SeriesResume.actionLabels(
        hasCurrentEpisode = episode != null,
        canResume = canResume,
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
                    Dpad.Ok -> if (native.repeatCount == 0) seriesDetailActivate(
                        state, actions, currentEpisodes, episode, episodes, item, onFavourite, onPlay,
                        onTrailer, onBack,
                    ) { state = it }
                    Dpad.Back -> onBack()
                    else -> state = SeriesDetailNav.reduce(
                        state = state,
                        dpad = dpad,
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
                            seriesDetailRowClick(index, state, actions, episode, currentEpisodes, episodes, item, onFavourite, onPlay, onTrailer, onBack) { state = it }
                        }, radius = 8.dp) {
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
                    seriesSeasonItems(seasons, state, c, grouped, continues) { state = it }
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
                        seriesEpisodeRow(index, episode, currentEpisodes, state, continues, onPlay, item, c) { state = it }
                    }
                }
            }
        }
    }
}
