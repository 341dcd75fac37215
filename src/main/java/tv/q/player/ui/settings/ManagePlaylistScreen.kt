/*
 * Lets the user show or hide one playlist's categories, one media-type scope at a time, inside a
 * two-pane TV navigation frame. The left pane picks a scope. Its index selects the rows: the
 * repository's filtered list, or, for the all-types scope, every category of the playlist sorted
 * by kind and then by sort order. In the right pane, toggle decodes the focused item index into
 * either a bulk action or a visible or hidden write for one category. Each write runs in a
 * coroutine behind one busy flag, a bulk write keeps the previous visibility map for a single
 * undo, and hiding a locked category may first go through the PIN dialog.
 */
package tv.q.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.CategoryAccess
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.theme.LocalQ

@Composable
fun ManagePlaylistScreen(
    playlistId: String,
    onBack: () -> Unit,
    repo: QRepository = koinInject(),
    store: SettingsStore = koinInject(),
) {
    val tokens = LocalQ.current
    val playlists by repo.playlistList.collectAsStateWithLifecycle(emptyList())
    // Remembered per repository and playlist, so the flow is not recreated on every recomposition.
    val rawCategories by remember(repo, playlistId) {
        repo.observePlaylistCategories(playlistId)
    }.collectAsStateWithLifecycle(emptyList())
    val hiddenIds by repo.rawHiddenCategoryIds.collectAsStateWithLifecycle(emptySet())
    val lockedIds by repo.lockedCategoryIds.collectAsStateWithLifecycle(emptySet())
    val parentalEnabled by store.parentalEnabled.collectAsStateWithLifecycle(false)
    val scopes = remember { listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES, null) }
    val scopeNames = remember { listOf("Live TV", "Movies", "Series", "All media types") }
    var nav by remember(playlistId) { mutableStateOf(NavState(NavPane.Categories)) }
    // Clamped so an out-of-range pane index still picks a valid scope; index 3 maps to null, the
    // all-media-types scope.
    val scopeIndex = nav.categoryIndex.coerceIn(0, scopes.lastIndex)
    val scopeKind = scopes[scopeIndex]
    val rows = remember(rawCategories, scopeKind, playlistId) {
        if (scopeKind == null) {
            rawCategories
                .filter { category -> category.playlistId == playlistId }
                .sortedWith(compareBy<Category> { category -> category.kind.ordinal }.thenBy { category -> category.sortOrder })
        } else {
            CategoryAccess.categories(
                rawCategories,
                playlistId,
                scopeKind,
            )
        }
    }
    // Two entries per row: the bulk row first, then one row per category.
    val layout = remember(rows.size) {
        // Two columns over rows.size*2+2 entries. With 3 categories that is 8 entries: indices 0
        // and 1 are the bulk row and 2 to 7 are the categories. The layout is keyed on rows.size,
        // so a new count gives a new layout and the effect below clamps nav again.
        NavLayout(
            NavLayout.Kind.Movies,
            categoryCount = scopeNames.size,
            itemCount = rows.size * 2 + 2,
            columns = 2,
            grid = false,
            wrap = false,
        )
    }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Set before each write is launched and cleared in finally, so a press made while a write is
    // running is ignored.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds a save that was put off until the PIN dialog is confirmed.
    var pendingParental by remember { mutableStateOf<(() -> Unit)?>(null) }
    var bulkUndo by remember(playlistId) {
        // Seeded from the repository, so a bulk change made before this screen opened can still be
        // undone here.
        mutableStateOf<Map<String, Boolean>?>(repo.previousCategoryVisibility(playlistId))
    }

    fun undoBulk() {
        // Cleared after a successful restore, so each bulk change can be undone only once.
        val previous = bulkUndo ?: return
        if (busy) return
        busy = true
        scope.launch {
            try {
                repo.restoreCategoryVisibility(playlistId, previous)
                bulkUndo = null
                message = "Previous visibility selection restored"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = "Could not restore visibility. Try again."
            } finally {
                busy = false
            }
        }
    }

    // Index 0/1 change every category of the current scope, then each category has a visible and a hidden entry.
    fun toggle(index: Int) {
        if (busy) return
        if (index < 2) {
            if (rows.isEmpty()) return
            val scopeName = scopeNames[nav.categoryIndex]
            busy = true
            scope.launch {
                try {
                    // The returned map replaces the undo snapshot; index 0 makes the whole scope
                    // visible and index 1 hides it. The all-types scope changes each kind in turn.
                    bulkUndo = (if (scopeKind == null) scopes.filterNotNull() else listOf(scopeKind))
                        .fold(emptyMap()) { undo, kind -> undo + repo.setCategoriesVisible(playlistId, kind, index == 0) }
                    message = "$scopeName \u00b7 all categories " + (if (index == 0) "visible" else "hidden")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    message = "Could not save visibility. Try again."
                } finally {
                    busy = false
                }
            }
            return
        }
        // After the bulk row, entries come in pairs. Index 5 gives category 5/2-1 = 1 and, being
        // odd, the hidden action; index 4 is the visible action for the same category.
        val category = rows.getOrNull(index / 2 - 1) ?: return
        val visible = index % 2 == 0
        // Read before the launch, so the repository gets the state as it was when the entry was
        // pressed.
        val wasHidden = category.id in hiddenIds
        val wasLocked = category.id in lockedIds
        val save: () -> Unit = {
            busy = true
            scope.launch {
                try {
                    // The repository writes only if the category still stands as it did when pressed.
                    repo.setCategoryVisible(playlistId, category.id, visible) {
                        (category.id in repo.rawHiddenCategoryIds.first()) == wasHidden &&
                            (category.id in repo.lockedCategoryIds.first()) == wasLocked
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    message = "Category update failed"
                } finally {
                    busy = false
                }
            }
        }
        // Only hiding a locked category is passed as the PIN-relevant change; otherwise the save
        // runs at once.
        if (ParentalChanges.requiresPin(parentalEnabled, !visible && wasLocked)) {
            pendingParental = save
        } else {
            save()
        }
    }

    // A held OK on a category entry flips its parental lock; unlocking weakens protection, so it
    // waits for the PIN dialog.
    fun toggleLock(index: Int) {
        val category = rows.getOrNull(index / 2 - 1) ?: return
        if (busy) return
        val wasLocked = category.id in lockedIds
        val save: () -> Unit = {
            busy = true
            scope.launch {
                saveCategoryChange(false, repo, playlistId, category, category.id in hiddenIds, wasLocked, { message = it }, { busy = it })
            }
        }
        if (ParentalChanges.requiresPin(parentalEnabled, wasLocked)) pendingParental = save else save()
    }

    // A new scope brings a different row list, so focus and scroll go back to the top.
    LaunchedEffect(scopeKind) {
        nav = nav.copy(itemIndex = 0)
        if (rows.isNotEmpty()) list.scrollToItem(0)
    }
    LaunchedEffect(layout) { nav = clamp(nav, layout) }
    val fingerScroll = listsFollowFinger()
    LaunchedEffect(fingerScroll, nav.pane, nav.itemIndex, rows.size) {
        // When lists follow the finger, scrolling is left to the user.
        if (fingerScroll) return@LaunchedEffect
        if (nav.pane == NavPane.Content) {
            // Lazy item 0 is the bulk row and item k is category k-1, so halving the index lines
            // them up: index 2 or 3 scrolls to item 1, which is category 0.
            list.scrollToItem((nav.itemIndex / 2).coerceIn(0, rows.size))
        }
    }

    TvNavFrame(
        layout = layout,
        nav = nav,
        onNav = { updated -> nav = clamp(updated, layout) },
        onSelect = {
            if (nav.pane == NavPane.Categories) {
                // Selecting a scope moves focus into its list, starting on the bulk-visible entry.
                nav = nav.copy(pane = NavPane.Content, itemIndex = 0)
            } else {
                toggle(nav.itemIndex)
            }
        },
        onBack = {
            if (nav.pane == NavPane.Content) {
                // Back from the list returns to the scope pane; both branches report the press as
                // handled.
                nav = nav.copy(pane = NavPane.Categories)
                true
            } else {
                onBack()
                true
            }
        },
        modifier = Modifier.background(tokens.bg),
        onLongPress = {
            if (nav.pane == NavPane.Content && nav.itemIndex < 2) {
                // On either bulk entry, a held OK undoes the last bulk change if a snapshot
                // exists.
                undoBulk()
            } else if (nav.pane == NavPane.Content) {
                toggleLock(nav.itemIndex)
            }
        },
    ) {
        // Falls back to a generic title until the playlist shows up in the list.
        val playlistName = playlists.firstOrNull { playlist -> playlist.id == playlistId }?.name ?: "Playlist"
        Column(modifier = Modifier.fillMaxSize()) {
            BasicText(text = "$playlistName \u00b7 ${scopeNames[scopeIndex]}")
            message?.let { text -> BasicText(text = text) }
            LazyColumn(state = list) {
                item {
                    Row {
                        BasicText(text = "${scopeNames[scopeIndex]} \u00b7 all categories visible")
                        BasicText(text = "${scopeNames[scopeIndex]} \u00b7 all categories hidden")
                    }
                }
                items(rows) { category ->
                    val status = when {
                        // Lock is checked first, so a category that is both locked and hidden
                        // reads as locked.
                        category.id in lockedIds -> "locked"
                        category.id in hiddenIds -> "hidden"
                        else -> "visible"
                    }
                    Row {
                        BasicText(text = "${category.name} \u00b7 $status")
                    }
                }
            }
        }
    }

    if (pendingParental != null) {
        // On confirm, the pending action is cleared before it is invoked, so the dialog closes as
        // the save starts; dismissing drops the save.
        ParentalPinDialog(
            onVerified = {
                val action = pendingParental
                pendingParental = null
                action?.invoke()
            },
            onCancel = {
                pendingParental = null
            },
        )
    }
}
