/*
 * Builds the movie detail screen and routes all of its D-pad input. Selection lives in a
 * `MovieDetailState` that is keyed by the movie id and saved through `MovieDetailStateSaver`. The
 * root column's preview key handler takes every mapped key. Back presses go to
 * `MovieDetailBackPress`, OK activates the selected action or suggestion, and any other direction
 * goes to `MovieDetailPolicy.reduce`. Both the OK key and each action box's `onOk` end in
 * `activateAction`, which picks a callback by matching the label text that
 * `MovieDetailPolicy.actionLabels` produced.
 */
package tv.q.player.ui.vod

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.VodItem
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.player.VodResume
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

// Saves the pane by ordinal together with both selection indices.
private val MovieDetailStateSaver: Saver<MovieDetailState, Any> = listSaver(
    save = { listOf(it.pane.ordinal, it.actionIndex, it.suggestionIndex) },
    restore = { MovieDetailState(MovieDetailPane.entries[it[0]], it[1], it[2]) },
)

/**
 * Movie detail screen: poster and metadata, a row of actions and a rail of
 * other movies from the same category, all driven by D-pad keys.
 */
@Composable
fun MovieDetailLayout(
    item: VodItem, isFavourite: Boolean, resumeMs: Long,
    suggestions: List<VodItem>, suggestionsLoading: Boolean,
    suggestionsUnavailable: Boolean, watchById: Map<String, ContinueItem>,
    onFavourite: () -> Unit, onPlay: (PlayArgs) -> Unit, onTrailer: () -> Unit,
    onBack: () -> Unit, onOpenSuggestion: (String) -> Unit,
) {
    val t = LocalQ.current
    // The labels depend on whether `VodResume.startMs(resumeMs)` is positive and on `isFavourite`.
    // `activateAction` matches these strings literally, so a renamed label must be renamed there
    // too.
    val actions = MovieDetailPolicy.actionLabels(VodResume.startMs(resumeMs) > 0L, isFavourite)
    // Keying on `item.id` gives each new movie a fresh `MovieDetailState`, while the saver keeps
    // the pane and both indices when the state is restored.
    var state by rememberSaveable(item.id, stateSaver = MovieDetailStateSaver) {
        mutableStateOf(MovieDetailState())
    }
    // The requester is attached to the root column, which must hold focus for `onPreviewKeyEvent`
    // to see any keys.
    val root = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // The helper is remembered so that what it records on key-down is still there when the
    // matching key-up arrives.
    val backPress = remember { MovieDetailBackPress() }
    BackHandler { onBack() }

    // Re-apply the navigation reducer once suggestions are no longer loading.
    LaunchedEffect(actions.size, suggestions.size, suggestionsLoading) {
        // While suggestions are loading, the counts are not final. Once loading ends, the state is
        // run through `reduce` with `Dpad.Ok` and the current action and suggestion counts. The
        // effect restarts whenever either count or the loading flag changes.
        if (!suggestionsLoading) {
            state = MovieDetailPolicy.reduce(state, Dpad.Ok, actions.size, suggestions.size)
        }
    }

    // Take key focus whenever another movie is shown.
    LaunchedEffect(item.id) { runCatching { root.requestFocus() } }

    // Keep the selected suggestion in view; in swipe mode the row follows the
    // finger instead.
    val fingerScroll = listsFollowFinger()
    LaunchedEffect(fingerScroll, state.pane, state.suggestionIndex, suggestions.size) {
        // When lists follow the finger, the user drives the scroll position, so programmatic
        // scrolling is skipped.
        if (fingerScroll) return@LaunchedEffect
        if (state.pane == MovieDetailPane.Suggestions && suggestions.isNotEmpty()) {
            // The clamp covers a saved index that outlives a shorter list, for example index 7
            // with five suggestions scrolls to 4. The check above guarantees that `lastIndex` is
            // at least 0.
            val index = state.suggestionIndex.coerceIn(0, suggestions.lastIndex)
            listState.scrollToItem(index)
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 34.dp, vertical = 24.dp)
        .focusRequester(root).onPreviewKeyEvent { event ->
            val d = keyToDpad(event.nativeKeyEvent.keyCode) ?: return@onPreviewKeyEvent false
            // Back is tracked across both edges. Key-down passes the repeat count and key-up
            // passes the cancel flag, and `onBack` runs only when `release` returns true. Both
            // edges are consumed.
            if (d == Dpad.Back) {
                when (event.type) {
                    KeyEventType.KeyDown -> backPress.down(event.nativeKeyEvent.repeatCount)
                    KeyEventType.KeyUp ->
                        if (backPress.release(event.nativeKeyEvent.isCanceled)) onBack()
                    else -> Unit
                }
                return@onPreviewKeyEvent true
            }
            // For every other mapped key, only key-down acts and all other event types are
            // swallowed, so each press is handled exactly once.
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent true
            when (d) {
                // Requiring `repeatCount` 0 stops a held OK from firing again and again.
                // `getOrNull` makes a stale suggestion index do nothing.
                Dpad.Ok -> if (event.nativeKeyEvent.repeatCount == 0) {
                    if (state.pane == MovieDetailPane.Actions) activateAction(actions, onPlay,
                        item, onFavourite, onTrailer, onBack, state.actionIndex)
                    else suggestions.getOrNull(state.suggestionIndex)?.let { onOpenSuggestion(it.id) }
                }
                // Back has already returned above, so this branch only completes the `when`.
                Dpad.Back -> Unit
                else -> state = MovieDetailPolicy.reduce(state, d, actions.size, suggestions.size)
            }
            true
        }.focusable()) {
        Row(Modifier.fillMaxWidth().height(226.dp), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(136.dp).fillMaxHeight().clip(RoundedCornerShape(10.dp))) {
                Artwork(item.poster, item.name, Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(22.dp))
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    QMark(Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("FILM", color = t.ice, fontSize = 11.sp, fontFamily = Outfit,
                        letterSpacing = 3.sp)
                }
                Spacer(Modifier.height(5.dp))
                Text(item.name, color = t.text, fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Null fields are dropped before joining, so a movie with only a year and a
                // duration shows just those two, separated by one dot.
                Text(listOfNotNull(item.year, item.genre, item.rating, item.duration)
                    .joinToString("  ·  "), color = t.muted, fontSize = 13.sp,
                    fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                // A null plot renders as an empty line of text.
                Text(item.plot ?: "", color = t.text, fontSize = 14.sp, fontFamily = Outfit,
                    maxLines = 4, overflow = TextOverflow.Ellipsis)
                // The weighted spacer pushes the action row to the bottom of the 226dp header,
                // whatever the length of the plot.
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // A click or tap on a box first moves the selection to that action, so the
                    // highlight matches, and then runs the same `activateAction` path as the OK
                    // key.
                    actions.forEachIndexed { index, label ->
                        NavHighlightBox(selected = index == 0,
                            focused = state.pane == MovieDetailPane.Actions && state.actionIndex == index,
                            onClick = { state = state.copy(pane = MovieDetailPane.Actions,
                                actionIndex = index)
                                activateAction(actions, onPlay, item, onFavourite, onTrailer, onBack, index) },
                            cornerRadius = 8.dp) { MovieDetailActionLabel(t, label) }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("MORE IN THIS CATEGORY", color = t.muted, fontSize = 11.sp, fontFamily = Outfit,
                letterSpacing = 2.sp, modifier = Modifier.padding(bottom = 8.dp))
            // The message is picked in order of priority: loading first, then unavailable, and
            // otherwise an empty category.
            if (suggestions.isEmpty()) {
                Text(when {
                    suggestionsLoading -> "Loading suggestions…"
                    suggestionsUnavailable -> "Suggestions unavailable."
                    else -> "No other movies available in this category."
                }, color = t.muted, fontSize = 13.sp, fontFamily = Outfit)
            } else {
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth(),
                ) {
                    // Card height is `(maxHeight - 68dp) / 1.5`, clamped between 48dp and 104dp. A
                    // 200dp area gives 88dp, while a 250dp area would give about 121dp and is
                    // capped at 104dp.
                    val cardHeight = ((maxHeight - 68.dp) / 1.5f).coerceIn(48.dp, 104.dp)
                    LazyRow(Modifier.fillMaxSize(), state = listState,
                        contentPadding = PaddingValues(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        // In swipe mode the row scrolls with the finger.
                        userScrollEnabled = listsFollowFinger(),
                    ) {
                        // Keying items by movie id keeps each card's identity when the list
                        // changes.
                        items(count = suggestions.size, key = { suggestions[it].id }) { index ->
                            val suggestion = suggestions[index]
                            // `watchById` yields null for movies that have no entry. The card is
                            // highlighted only when the suggestions pane is active and this is the
                            // selected index.
                            MovieDetailSuggestion(suggestion, watchById[suggestion.id],
                                state.pane == MovieDetailPane.Suggestions &&
                                    state.suggestionIndex == index, cardHeight) {
                                onOpenSuggestion(suggestion.id)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns an action index into a callback by matching the label text, and is shared by the key path
 * and the click path. An index past the end gives null and does nothing, as does any label not
 * listed here.
 */
private fun activateAction(
    actions: List<String>, onPlay: (PlayArgs) -> Unit, item: VodItem,
    onFavourite: () -> Unit, onTrailer: () -> Unit, onBack: () -> Unit, index: Int,
) {
    // "Resume" builds `PlayArgs` without a source, while "Play" and "From start" pass `source =
    // "start"`, which the player reads as start over. Both add-to-list labels trigger the same `onFavourite`, so the action works as a
    // toggle.
    when (actions.getOrNull(index)) {
        "Resume" -> onPlay(PlayArgs("MOVIE", item.id, item.streamUrl, item.name, item.poster, false))
        "Play", "From start" -> onPlay(PlayArgs("MOVIE", item.id, item.streamUrl, item.name,
            item.poster, false, source = "start"))
        "Trailer" -> onTrailer()
        "Add to Mylist", "Added to Mylist" -> onFavourite()
        "Back" -> onBack()
        null -> Unit
    }
}

/** One action's label inside its highlight box. */
@Composable
private fun MovieDetailActionLabel(t: QTokens, label: String) {
    Text(label, color = t.text, fontSize = 13.sp, fontFamily = Outfit,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp))
}

/** A related movie: its poster at [height], a progress line when it was started, and its title. */
@Composable
private fun MovieDetailSuggestion(
    item: VodItem, watch: ContinueItem?, highlighted: Boolean, height: Dp, onClick: () -> Unit,
) {
    val t = LocalQ.current
    Column(Modifier.width(height * 2 / 3)) {
        NavHighlightBox(false, highlighted, onClick, Modifier.fillMaxWidth().height(height)) {
            Box(Modifier.fillMaxSize()) {
                Artwork(item.poster, item.name, Modifier.fillMaxSize())
                if (VodWatch.of(watch) != WatchMark.None) {
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(watch?.fraction ?: 0f)
                        .height(3.dp).background(t.ice))
                }
            }
        }
        Text(item.name, color = t.text, fontSize = 12.sp, fontFamily = Outfit, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}
