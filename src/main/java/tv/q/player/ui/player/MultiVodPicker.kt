/*
 * Renders a full-screen chooser that picks a movie, or a series episode, for one multi-view screen
 * and hands the choice to the view model. The composable reads categories and title lists from
 * view-model flows, filters them to the active playlist and media kind, and keeps its cursor in a
 * NavState that key handling, clicks and index clamping all update. Picking a series switches the
 * left list from categories to that series' seasons and the right list to episodes; Back restores
 * the saved cursor. handlePickerKey, chooseItem and cancelPicker share the same MutableState
 * holders, and busy blocks a second pick while playMultiVod runs.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.CategoryList
import tv.q.player.ui.browse.vodCategories
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Movies/Series chooser for one multi-view screen; only the current playlist's content is listed. */
@Composable
fun MultiVodPicker(
    vm: PlayerViewModel,
    screen: Int,
    kind: MediaKind,
    media: MultiPaneMedia?,
    onClose: () -> Unit
) {
    val tokens = LocalQ.current
    val playlistId by vm.multiPlaylistId.collectAsStateWithLifecycle()
    val categories by vm.multiVodCategories.collectAsStateWithLifecycle()
    // Only categories of the requested kind from the current playlist are listed, and the list is
    // rebuilt whenever the category flow, the kind or the playlist changes.
    val catRows = remember(categories, kind, playlistId) {
        vodCategories(categories.filter { it.kind == kind && it.playlistId == playlistId })
    }
    // Keyed on screen and kind, so switching either resets the cursor to the first category in the
    // Categories pane.
    val nav = remember(screen, kind) { mutableStateOf(NavState(NavPane.Categories)) }
    // Holds the series being browsed; null means the picker shows titles, non-null means it shows
    // that series' seasons and episodes. It resets to null when the playlist, kind or screen
    // changes.
    val series = remember(playlistId, kind, screen) { mutableStateOf<VodItem?>(null) }
    // Snapshot of the cursor taken when a series is opened, so cancelPicker can put the user back
    // on the same title.
    val returnNav = remember { mutableStateOf(nav.value) }
    val seriesItem = series.value
    // Null means episodes are still loading, and an empty list means they loaded with none or the
    // load failed. It is re-keyed so opening another series, or changing playlist, starts from the
    // loading state again.
    val episodes = remember(seriesItem?.id, playlistId) { mutableStateOf<List<Episode>?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Set on an OK key-down seen by this picker, so a key-up whose press happened before the
    // picker had focus cannot trigger a selection.
    val keyHeld = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val current = nav.value
    // Falls back to "ALL" when the category list is empty or the index is past its end.
    val categoryId = catRows.getOrNull(current.categoryIndex)?.id ?: "ALL"
    // The flow is re-requested per kind, category and playlist. Until it emits, the initial value
    // carries the current kind and category, which the checks below and the loading text compare
    // against.
    val vodState by remember(kind, categoryId, playlistId) {
        vm.multiVodItems(kind, categoryId)
    }.collectAsStateWithLifecycle(
        initialValue = MultiPickerVod(kind, categoryId)
    )
    // Emits an empty list while the collected state still belongs to an earlier kind or category,
    // or is not ready, so titles from the previous group never appear under the new one.
    val vods = remember(vodState, kind, categoryId, playlistId) {
        if (
            vodState.kind != kind ||
            vodState.categoryId != categoryId ||
            !vodState.ready
        ) {
            emptyList()
        } else {
            vodState.items.filter { it.playlistId == playlistId }
        }
    }
    val episodeItems = episodes.value.orEmpty()
    // Season numbers in ascending order without duplicates. For example, episodes in seasons 3, 1,
    // 1 and 2 give [1, 2, 3].
    val seasons = remember(episodeItems) {
        episodeItems.map { it.season }.distinct().sorted()
    }
    // In series mode the left column lists seasons, with ids such as "season:2", in place of the
    // playlist's categories.
    val categoryRows = seriesItem?.let {
        seasons.map { season -> CatRow("season:$season", "Season $season") }
    } ?: catRows
    // In series mode categoryIndex selects a season. When no series is open the episode list is
    // empty, so this is null and no episodes are visible.
    val seasonNumber = seasons.getOrNull(current.categoryIndex)
    val visibleEpisodes = remember(episodeItems, seasonNumber) {
        episodeItems.filter { episode -> seasonNumber != null && episode.season == seasonNumber }
    }
    // rowCount from these rows sizes the list, the clamping and the cursor moves, and rows.id
    // supplies the list keys.
    val rows = MultiPickerRows(vods, visibleEpisodes, seriesItem)
    val rowCount = rows.size
    val listState = rememberLazyListState()
    // While a series is open the detail pane keeps showing the series itself, with the focused
    // episode layered over it.
    val selectedItem = seriesItem ?: vods.getOrNull(current.itemIndex)
    val selectedEpisode = seriesItem?.let { visibleEpisodes.getOrNull(current.itemIndex) }
    val listLoading = if (seriesItem != null) episodes.value == null else
        !vodState.ready || vodState.categoryId != categoryId || vodState.kind != kind

    // runCatching keeps the picker composing if the focus request throws.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Cancellation is rethrown so that switching series abandons the old load. Any other failure
    // sets the message and stores an empty list, which ends the loading state and shows "No
    // episodes available".
    LaunchedEffect(seriesItem?.id, playlistId) {
        val item = series.value ?: return@LaunchedEffect
        episodes.value = try {
            vm.multiEpisodes(item)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            message.value = "Could not load episodes"
            emptyList()
        }
    }
    // Keeps both indices inside the current lists whenever their sizes change. For example,
    // itemIndex 7 with 5 rows becomes 4, and with no rows both indices become 0. While the list is
    // still loading, itemIndex is kept as it is.
    LaunchedEffect(categoryRows.size, rowCount, listLoading) {
        nav.value = nav.value.copy(
            categoryIndex = nav.value.categoryIndex.coerceIn(0, categoryRows.lastIndex.coerceAtLeast(0)),
            itemIndex = if (listLoading) nav.value.itemIndex
            else nav.value.itemIndex.coerceIn(0, (rowCount - 1).coerceAtLeast(0))
        )
    }
    val userScroll = listsFollowFinger()
    // When the list does not follow the finger, the list is scrolled so the cursor row sits two
    // rows below the top. For example, itemIndex 6 scrolls to row 4, and itemIndex 1 scrolls to
    // row 0.
    LaunchedEffect(userScroll, seriesItem?.id, categoryId, seasonNumber, current.itemIndex, rowCount) {
        if (!userScroll && rowCount > 0) {
            listState.scrollToItem((nav.value.itemIndex - 2).coerceAtLeast(0))
        }
    }
    // An unknown id selects the first row. The item cursor always returns to the top of the new
    // group.
    val selectCategory: (String) -> Unit = { newCategoryId ->
        nav.value = nav.value.copy(
            pane = NavPane.Categories,
            categoryIndex = categoryRows.indexOfFirst { it.id == newCategoryId }.coerceAtLeast(0),
            itemIndex = 0
        )
    }
    val cancel = { cancelPicker(onClose, series, returnNav, nav, message) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg.copy(alpha = .98f))
            .padding(24.dp)
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                handlePickerKey(
                    event, categoryRows, rowCount, onClose, series, returnNav, nav, message,
                    keyHeld, vods, visibleEpisodes, scope, busy, vm, screen
                )
            },
        verticalArrangement = Arrangement.Top
    ) {
        // screen is zero-based, so the header shows screen + 1.
        Text(
            "SCREEN ${screen + 1} · ${if (kind == MediaKind.MOVIE) "MOVIES" else "SERIES"}",
            color = tokens.ice, fontSize = 17.sp, fontFamily = outfit
        )
        // An open series name takes priority over the title already on this screen, and a generic
        // prompt is shown when neither exists.
        Text(
            seriesItem?.name ?: media?.args?.title ?: "Choose content for this screen",
            color = tokens.muted, fontSize = 12.sp, fontFamily = outfit,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(14.dp))
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
            val selectedCategory = categoryRows.getOrNull(current.categoryIndex)?.id ?: "ALL"
            CategoryList(
                categoryRows, selectedCategory, current, selectCategory,
                cancel,
                "Multi-view",
                Modifier.width(190.dp).fillMaxHeight()
            )
            Spacer(Modifier.width(14.dp))
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Branch order matters: episode loading is checked before library loading, and the
                // empty-state text comes only after both loads have finished.
                when {
                    seriesItem != null && episodes.value == null -> Text(
                        "Loading seasons and episodes…",
                        modifier = Modifier.padding(16.dp), color = tokens.muted, fontFamily = outfit
                    )
                    seriesItem == null && (
                        !vodState.ready ||
                        vodState.categoryId != categoryId ||
                        vodState.kind != kind
                        ) -> Text(
                        "Loading library…",
                        modifier = Modifier.padding(16.dp), color = tokens.muted, fontFamily = outfit
                    )
                    // Reached with no rows in either mode; seriesItem alone picks the wording.
                    rowCount == 0 -> Text(
                        when {
                            seriesItem == null -> "No titles in this group"
                            else -> "No episodes available"
                        },
                        modifier = Modifier.padding(16.dp), color = tokens.muted, fontFamily = outfit
                    )
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        userScrollEnabled = listsFollowFinger()
                    ) {
                        // Rows are keyed by id rather than position, so the list keeps its items
                        // straight when the contents change.
                        items(rowCount, key = { rows.id(it) }) { rowIndex ->
                            MultiVodPickerItem(
                                rowIndex = rowIndex,
                                nav = nav,
                                categories = categoryRows,
                                itemCount = rowCount,
                                series = series,
                                vods = vods,
                                episodes = visibleEpisodes,
                                scope = scope,
                                vm = vm,
                                screen = screen,
                                onClose = onClose,
                                busy = busy,
                                returnNav = returnNav,
                                message = message,
                                tokens = tokens
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(
                Modifier
                    .width(220.dp)
                    .fillMaxHeight()
                    .background(tokens.surface)
                    .padding(14.dp)
            ) {
                // The detail pane prefers the focused episode's still, name and plot, and falls
                // back to the title's own fields.
                selectedItem?.let { item ->
                    Artwork(
                        selectedEpisode?.still ?: item.poster,
                        item.name,
                        Modifier.width(78.dp).height(117.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        selectedEpisode?.name ?: item.name,
                        color = tokens.text, fontSize = 15.sp, fontFamily = outfit,
                        maxLines = 3, overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        listOfNotNull(item.year, item.genre).joinToString(" · "),
                        color = tokens.muted, fontSize = 11.sp, fontFamily = outfit,
                        maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        selectedEpisode?.plot ?: item.plot ?: "",
                        color = tokens.muted, fontSize = 12.sp, fontFamily = outfit,
                        maxLines = 6, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // A pending error message outranks the busy text, and the key hint's Back label reflects
        // whether a series is open.
        Text(
            message.value ?: when {
                busy.value -> "Opening this screen…"
                else -> "↑↓ Scan · → Titles / episodes · ← Categories / seasons · OK Select · Back ${if (series.value != null) "Series" else "Cancel"}"
            },
            color = tokens.muted, fontSize = 12.sp, fontFamily = outfit
        )
    }
}

/** One title or episode row of the picker list. */
@Composable
private fun MultiVodPickerItem(
    rowIndex: Int,
    nav: MutableState<NavState>,
    categories: List<CatRow>,
    itemCount: Int,
    series: MutableState<VodItem?>,
    vods: List<VodItem>,
    episodes: List<Episode>,
    scope: CoroutineScope,
    vm: PlayerViewModel,
    screen: Int,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    returnNav: MutableState<NavState>,
    message: MutableState<String?>,
    tokens: QTokens
) {
    val current = nav.value
    // A row is highlighted only when the cursor is in the list pane, not in the categories.
    val focused = current.pane != NavPane.Categories && current.itemIndex == rowIndex
    val title = if (series.value == null) {
        vods.getOrNull(rowIndex)?.name
    } else {
        episodes.getOrNull(rowIndex)?.name
    }
    Text(
        title.orEmpty(),
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) tokens.surface else Color.Transparent)
            .clickable {
                // Passes this row's index, so clicking selects the clicked row even when the
                // cursor sits elsewhere.
                chooseItem(
                    categories, itemCount, vods, episodes, scope, nav, busy, series, returnNav, message,
                    vm, screen, onClose, rowIndex
                )
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (focused) tokens.ice else tokens.text,
        fontSize = 14.sp, fontFamily = outfit,
        maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}

/** D-pad moves the picker, OK (press then release) chooses, Back cancels. */
private fun handlePickerKey(
    event: KeyEvent,
    categories: List<CatRow>,
    itemCount: Int,
    onClose: () -> Unit,
    series: MutableState<VodItem?>,
    returnNav: MutableState<NavState>,
    nav: MutableState<NavState>,
    message: MutableState<String?>,
    keyHeld: MutableState<Boolean>,
    vods: List<VodItem>,
    episodes: List<Episode>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    vm: PlayerViewModel,
    screen: Int
): Boolean {
    val dpad = when (event.key) {
        Key.DirectionUp -> Dpad.Up
        Key.DirectionDown -> Dpad.Down
        Key.DirectionLeft -> Dpad.Left
        Key.DirectionRight -> Dpad.Right
        else -> null
    }
    // Arrow keys move only on key-down, but both down and up are consumed so no other handler
    // reacts to them.
    if (dpad != null) {
        if (event.type == KeyEventType.KeyDown) {
            nav.value = MultiView.movePicker(nav.value, dpad, categories.size, itemCount)
        }
        return true
    }
    // Keys other than arrows, OK and Back return false and pass on to other handlers.
    return when (event.key) {
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            when (event.type) {
                KeyEventType.KeyDown -> keyHeld.value = true
                // Selection fires on release, and only after a press seen here; keyHeld is cleared
                // first so one press picks once.
                KeyEventType.KeyUp -> if (keyHeld.value) {
                    keyHeld.value = false
                    chooseItem(
                        categories, itemCount, vods, episodes, scope, nav, busy, series, returnNav, message,
                        vm, screen, onClose
                    )
                }
            }
            true
        }
        Key.Back, Key.Escape -> {
            // Back acts on release but also consumes the press, so the key never reaches other
            // handlers.
            if (event.type == KeyEventType.KeyUp) {
                cancelPicker(onClose, series, returnNav, nav, message)
            }
            true
        }
        else -> false
    }
}

/**
 * Backs out one level: from a series to the title list at the saved cursor, and from the title
 * list to onClose.
 */
private fun cancelPicker(
    onClose: () -> Unit,
    series: MutableState<VodItem?>,
    returnNav: MutableState<NavState>,
    nav: MutableState<NavState>,
    message: MutableState<String?>
) {
    if (series.value != null) {
        series.value = null
        nav.value = returnNav.value
        message.value = null
    } else {
        onClose()
    }
}

/**
 * The default itemIndex is read from nav when the call is made, which is the key-handler path;
 * clicks pass their own row.
 */
internal fun chooseItem(
    categories: List<CatRow>,
    itemCount: Int,
    vods: List<VodItem>, episodes: List<Episode>,
    scope: CoroutineScope, nav: MutableState<NavState>, busy: MutableState<Boolean>,
    series: MutableState<VodItem?>, returnNav: MutableState<NavState>,
    message: MutableState<String?>,
    vm: PlayerViewModel, screen: Int, onClose: () -> Unit,
    itemIndex: Int = nav.value.itemIndex
) {
    // Ignored while a playMultiVod call started earlier is still running.
    if (busy.value) return
    // OK in the Categories pane behaves like pressing Right, moving the cursor into the list
    // instead of choosing.
    if (nav.value.pane == NavPane.Categories) {
        nav.value = MultiView.movePicker(nav.value, Dpad.Right, categories.size, itemCount)
        return
    }
    // In series mode the item is always the open series, and the index selects an episode instead.
    // An index past the list's end does nothing.
    val item = series.value ?: vods.getOrNull(itemIndex) ?: return
    // The first pick of a series opens its seasons rather than playing it, saving the cursor so
    // Back can return to it.
    if (item.kind == MediaKind.SERIES && series.value == null) {
        returnNav.value = nav.value
        series.value = item
        nav.value = NavState(NavPane.Categories)
        message.value = null
        return
    }
    val episode = if (series.value == null) null else episodes.getOrNull(itemIndex)
    // A series is never sent to the player without an episode.
    if (item.kind == MediaKind.SERIES && episode == null) return
    // busy is set before launching so that quick repeated presses hit the guard above.
    busy.value = true
    scope.launch {
        try {
            val applied = vm.playMultiVod(screen, item, episode)
            // The picker closes only when the view model reports the choice applied; otherwise it
            // stays open with a message.
            if (applied) onClose()
            else message.value = "Selection unavailable — choose another title"
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the coroutine ends normally, and finally still clears
            // busy on every path.
            throw cancellation
        } catch (error: Exception) {
            message.value = "Could not open this title — choose another"
        } finally { busy.value = false }
    }
}
