/*
 * Defines two composables for the video-on-demand detail screen. One is a season picker dialog.
 * The other is a two-pane detail body: a backdrop image on the left, and on the right the
 * metadata, action buttons, an episode strip and a related row. The caller owns the favorite and
 * watched flags, the episode lists and every action, which come back through callbacks. Local
 * state is limited to focus requesters, the detail list's scroll state and the episode-sheet
 * toggle. The "Related" button scrolls to index 1, so index 0 must always exist, as the episode
 * row for series or an empty item otherwise.
 */
package tv.q.player.ui.vod

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem

/**
 * Lists season numbers in a dialog. A row click only calls onPick with that number and does not
 * call onDismiss, so closing the dialog is left to the caller.
 */
@Composable
private fun SeasonPickerSheet(
    seasons: List<Int>,
    selected: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    QDialog(onDismiss = onDismiss) {
        // Width is held between 360 and 520 dp and height is capped at 560 dp, so a long season
        // list scrolls inside the LazyColumn instead of growing the dialog.
        Column(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 520.dp)
                .heightIn(max = 560.dp)
                .glass(QRadius.xl, solid = true)
                .padding(QSpace.spacing6),
            verticalArrangement = Arrangement.spacedBy(QSpace.spacing3)
        ) {
            Text("Seasons", style = QType.title, color = QTextPrimary)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(QSpace.spacing1)) {
                items(seasons) { season ->
                    val focused = remember { mutableStateOf(false) }
                    // Selection is by value, so if a season number appears twice in the list, both
                    // rows are highlighted.
                    val isSel = season == selected
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(QRadius.lg))
                            .background(
                                if (focused.value) QAccent.copy(alpha = 0.18f)
                                else if (isSel) QAccent.copy(alpha = QAlpha.dim)
                                else QPanel2
                            )
                            .onFocusChanged { focused.value = it.isFocused }
                            .clickable { onPick(season) }
                            .padding(horizontal = QSpace.spacing4, vertical = QSpace.spacing2)
                    ) {
                        // Bold weight is the only text-level mark of the selected season.
                        Text(
                            text = "Season $season",
                            style = QType.body.copy(fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal),
                            color = QTextPrimary
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders movie or series details from trail.display and sends every action back to the caller.
 * Series mode is active only when the display has a non-empty seasons list.
 */
@Composable
private fun MovieDetailBody(
    trail: MovieDetailTrail,
    favorite: Boolean,
    watched: Boolean,
    context: Context,
    episodes: List<Episode>,
    currentEpisode: Episode?,
    onSeekPlay: (Long) -> Unit,
    similar: List<VodItem>,
    onToggleFavorite: () -> Unit,
    onToggleWatched: () -> Unit,
    onPlay: () -> Unit,
    onPlayEpisode: (Episode) -> Unit,
    onOpenItem: (VodItem) -> Unit,
    onBack: () -> Unit
) {
    val v = trail.display
    val isSeries = !v.seasons.isNullOrEmpty()
    // The trail's backdrop URL is preferred, and the item cover is used when the trail has none.
    val backdrop = trail.backdropUrl ?: v.cover

    // A null or blank trailer id disables the Trailer button, so openTrailer is only reachable
    // when an id is present.
    val hasTrailer = !v.youtubeTrailer.isNullOrBlank()

    fun openTrailer() {
        YoutubeTrailer.open(context, v.youtubeTrailer, v.name, if (isSeries) "series" else "movie")
    }
    // hero0 is attached to the Play button and firstEp0 to the episode tiles. The launch effect
    // below chooses between them.
    val hero0 = remember { FocusRequester() }
    val firstEp0 = remember { FocusRequester() }
    val detailListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Re-runs when the series flag or the sizes of the episode or similar lists change. The 120 ms
    // delay lets the lazy row compose its tiles first. runCatching absorbs the exception
    // requestFocus throws when the requester is not attached to any node yet.
    LaunchedEffect(isSeries, episodes.size, similar.size) {
        delay(120)
        runCatching { if (isSeries && episodes.isNotEmpty()) firstEp0.requestFocus() else hero0.requestFocus() }
    }

    Row(Modifier.fillMaxSize().background(QBackground)) {
        // LEFT — hero
        Box(Modifier.weight(5f).fillMaxHeight()) {
            CoverImage(backdrop, v.name, cornerRadius = QRadius.xl, modifier = Modifier.fillMaxSize())
            // The gradient fades the backdrop into QBackground toward the bottom.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, QBackground))))
            Row(Modifier.align(Alignment.TopStart).padding(QSpace.spacing3), horizontalArrangement = Arrangement.spacedBy(QSpace.spacing2)) {
                GlassButton("Back", onClick = onBack)
            }
        }
        // RIGHT — info
        Column(
            modifier = Modifier.weight(5f).fillMaxHeight().background(QPanel).padding(QSpace.spacing4),
            verticalArrangement = Arrangement.spacedBy(QSpace.spacing2)
        ) {
            Text(v.name, style = QType.headline, color = QTextPrimary, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // If year is null, the first four characters of releaseDate are used instead.
            val year = v.year ?: v.releaseDate?.take(4)
            // Nulls and blanks are dropped before joining. For example, a year, a blank duration
            // and a rating give just the year and the rating separated by one dot.
            val meta = listOfNotNull(year, v.duration, v.rating).filter { it.isNotBlank() }.joinToString("  ·  ")
            if (meta.isNotBlank()) Text(meta, style = QType.label, color = QAccent)
            if (!v.genre.isNullOrBlank()) Text(v.genre, style = QType.body, color = QTextSecondary)
            // plot wins over description, and the block is omitted when both are null or blank.
            val plot = v.plot ?: v.description
            if (!plot.isNullOrBlank()) Text(plot, style = QType.body, color = QTextPrimary, maxLines = 8, overflow = TextOverflow.Ellipsis)
            Text(
                remember(v.castNames, v.director) { listOfNotNull(v.castNames?.let { "Cast: $it" }, v.director?.let { "Director: $it" }).joinToString("   ") },
                style = QType.caption, color = QTextSecondary
            )

            Row(horizontalArrangement = Arrangement.spacedBy(QSpace.spacing2)) {
                PrimaryButton(
                    text = if (isSeries) "Play" else "Play Movie",
                    onClick = onPlay,
                    leading = { androidx.compose.material3.Icon(Icons.Filled.PlayArrow, null, tint = QOnAccent) },
                    modifier = Modifier.focusRequester(hero0)
                )
                // The Episodes button and its sheet exist only for series. Picking an episode
                // clears the local flag before calling onPlayEpisode, so the sheet closes as
                // playback starts.
                if (isSeries) {
                    var sheet by remember { mutableStateOf(false) }
                    GlassButton(
                        text = "Episodes",
                        onClick = { sheet = true },
                        leading = { androidx.compose.material3.Icon(Icons.Filled.FormatListNumbered, null, tint = QAccent, modifier = Modifier.size(18.dp)) }
                    )
                    if (sheet) {
                        EpisodePickerSheet(
                            episodes = episodes,
                            currentEpisode = currentEpisode,
                            onPick = { ep -> sheet = false; onPlayEpisode(ep) },
                            onDismiss = { sheet = false }
                        )
                    }
                }
                // The favorite state is shown by switching between the Primary style (on) and the
                // Glass style (off), with the same label and callback. Watched follows the same
                // pattern below.
                if (favorite) PrimaryButton("★ Favorite", onClick = onToggleFavorite, modifier = Modifier.widthIn(min = 0.dp))
                else GlassButton("★ Favorite", onClick = onToggleFavorite, modifier = Modifier.widthIn(min = 0.dp))
                if (watched) PrimaryButton("✓ Watched", onClick = onToggleWatched, modifier = Modifier.widthIn(min = 0.dp))
                else GlassButton("✓ Watched", onClick = onToggleWatched, modifier = Modifier.widthIn(min = 0.dp))
                GlassButton("Trailer", onClick = { openTrailer() }, enabled = hasTrailer)
                // Index 1 is always the Related item, because index 0 is either the episode row or
                // the placeholder.
                GlassButton("Related", onClick = { scope.launch { detailListState.animateScrollToItem(1) } })
            }

            LazyColumn(state = detailListState, verticalArrangement = Arrangement.spacedBy(QSpace.spacing4), modifier = Modifier.fillMaxSize()) {
                if (isSeries) {
                    item {
                        LazyRow(
                            modifier = Modifier.fillMaxWidth().heightIn(max = 130.dp),
                            horizontalArrangement = Arrangement.spacedBy(QSpace.spacing2)
                        ) {
                            // ep0 relies on equality with the first element. When the current
                            // episode is not the first one, both the first tile and the current
                            // tile get the same firstEp0 requester.
                            itemsIndexed(episodes) { _, ep ->
                                val ep0 = ep == episodes.firstOrNull()
                                // Episodes are matched through episodeKey on both sides, not by
                                // reference. A null currentEpisode marks no tile as current.
                                val isCurrentEp = currentEpisode != null && episodeKey(ep) == episodeKey(currentEpisode)
                                EpisodeTile(
                                    modifier = if (ep0 || isCurrentEp) Modifier.focusRequester(firstEp0) else Modifier,
                                    episode = ep,
                                    posterUrl = v.cover,
                                    onClick = { if (isCurrentEp) onSeekPlay(0L) else onPlayEpisode(ep) }
                                )

                            }
                        }
                    }
                } else {
                    // Empty placeholder keeps the related row at index 1
                    item { }
                }


            // The Related item comes after the if/else, so it lands at index 1 in both branches.
            item {
                Text("Related", style = QType.label, color = QAccent)
                BasePosterRow(items = similar, onOpen = onOpenItem, posterSize = PosterSize.MEDIUM)
            }


            }
        }
    }
}
