/*
 * Routes My List actions to their effects: select dispatches a chosen tile by row kind and column,
 * hold prepares a menu target for the focused tile, and change runs a saved edit. Every entry
 * point first checks that the screen is active and that ownsActions permits it for the shared move
 * session and busy flag. Menu helpers only fill the shared target state, and only for items of the
 * current playlist. Status strings and callbacks hand everything else to the caller. change sets
 * busy before launching and clears it in finally, so edits never overlap.
 */
package tv.q.player.ui.mylist

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.RecordingFile
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

// Runs one verified change at a time; the result is only shown while the list scope is still the same.
private fun change(
    active: Boolean,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    key: MyListScopeKey,
    repository: QRepository,
    store: SettingsStore,
    context: Context,
    message: String,
    write: suspend () -> Boolean,
    verify: suspend () -> Boolean
) {
    // A second request while one is pending is dropped, not queued. busy is set before launch, so
    // a repeated call made before the coroutine starts is refused too.
    if (busy.value || !active) return
    busy.value = true
    scope.launch {
        try {
            // verifiedChange receives the scope key, a supplier of the current key, the write and
            // the check. Its Boolean picks the success message or the failure text below.
            val changed = MyListPolicy.verifiedChange(
                key,
                { currentKey(repository, store) },
                write,
                verify
            )
            // If the current key no longer equals key, the outcome stays silent, so a message
            // about an earlier list scope never appears over a different one.
            if (currentKey(repository, store) == key) {
                Toast.makeText(
                    context,
                    if (changed) message else "Change not saved. Please try again.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (expected: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends as cancelled. Without this, the
            // generic catch below would swallow it and show a failure toast.
            throw expected
        } catch (error: Exception) {
            // A thrown write or verify is reported like an unverified change, under the same scope
            // check.
            if (currentKey(repository, store) == key) {
                Toast.makeText(context, "Change not saved. Please try again.", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // Cleared on every path, cancellation included, so later changes are accepted again.
            busy.value = false
        }
    }
}

private fun channelMenu(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    channel: Channel,
    target: MutableState<MyListTarget?>
) {
    // Channels always get LIVE kind and the "channel" source. A channel from another playlist
    // leaves target unchanged.
    if (!active || !ownsActions(session, busy) || channel.playlistId != playlistId) return
    target.value = MyListTarget(
        channel.id,
        channel.name,
        MediaKind.LIVE,
        "channel"
    )
}

private fun categoryMenu(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    category: Category,
    source: String,
    target: MutableState<MyListTarget?>
) {
    // Unlike channelMenu, the kind comes from the category and the source from the caller; hold
    // passes "group".
    if (!active || !ownsActions(session, busy) || category.playlistId != playlistId) return
    target.value = MyListTarget(category.id, category.name, category.kind, source)
}

private fun vodMenu(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    item: VodItem,
    target: MutableState<MyListTarget?>
) {
    // Only movies and series of this playlist get a menu. Any other kind leaves target as it was.
    if (!active || !ownsActions(session, busy) || item.playlistId != playlistId || item.kind !in listOf(MediaKind.MOVIE, MediaKind.SERIES)) return
    target.value = MyListTarget(item.id, item.name, item.kind, "vod")
}

private fun openCategory(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    groupIds: HashSet<String>,
    category: Category,
    groups: Boolean = false,
    onCategory: (Category) -> Unit
) {
    // Only categories whose id is in groupIds open. When groups is true, the callback gets a copy
    // whose id is mapped by MyListPolicy.groupId, with the other fields kept.
    if (!ownsActions(session, busy) || !active || category.playlistId != playlistId || category.id !in groupIds) return
    onCategory(if (groups) category.copy(id = MyListPolicy.groupId(category.id)) else category)
}

private fun hold(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    nav: MutableState<NavState>,
    status: MutableState<String?>,
    playlistId: String,
    kinds: List<Int>,
    channels: List<Channel>,
    categories: List<Category>,
    movies: List<VodItem>,
    series: List<VodItem>,
    target: MutableState<MyListTarget?>,
    row: Int = nav.value.rowIndex,
    item: Int = nav.value.itemIndex
) {
    if (!ownsActions(session, busy)) return
    if (nav.value.pane != NavPane.Content || !active) return
    // kinds maps a visible row to its row kind. A row index past the end gives null and nothing
    // happens, and kind 4 rows have no branch here.
    when (kinds.getOrNull(row)) {
        // If item equals firstTileIndex(0) nothing happens, because the fallback sits inside the
        // if. Otherwise the channel at item minus contentOffset(0) gets a menu, and an index that
        // finds no channel sets status to "manage-tv".
        0 -> if (item != MyListPreview.firstTileIndex(0)) channels.getOrNull(item - MyListPreview.contentOffset(0))?.let { channel ->
            channelMenu(active, session, busy, playlistId, channel, target)
        } ?: run { status.value = "manage-tv" }
        // Categories start at column 2, so item 3 targets categories[1]. Columns 0 and 1 give a
        // negative index, getOrNull returns null, and status becomes "groups".
        1 -> categories.getOrNull(item - 2)?.let { category ->
            categoryMenu(active, session, busy, playlistId, category, "group", target)
        } ?: run { status.value = "groups" }
        // Kind 2 reads movies and kind 3 reads series, with the same first-tile skip and offset
        // rule as row 0. A miss sets status to "movies" or "series".
        2, 3 -> if (item != MyListPreview.firstTileIndex(kinds[row]!!)) (if (kinds[row] == 2) movies else series)
            .getOrNull(item - MyListPreview.contentOffset(kinds[row]!!))?.let { vod ->
                vodMenu(active, session, busy, playlistId, vod, target)
            } ?: run { status.value = if (kinds[row] == 2) "movies" else "series" }
    }
}

private fun select(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    nav: MutableState<NavState>,
    layout: NavLayout,
    paths: List<List<String>>,
    navStatus: MutableState<String?>,
    locked: Boolean,
    status: MutableState<String?>,
    playlistId: String,
    kinds: List<Int>,
    channels: List<Channel>,
    recordings: State<List<RecordingFile>>,
    onHub: (Hub) -> Unit,
    categories: List<Category>,
    onGuide: () -> Unit,
    movies: List<VodItem>,
    series: List<VodItem>,
    onCategory: (Category) -> Unit,
    onMediaKind: (MediaKind) -> Unit,
    onMovies: (String) -> Unit,
    onSeries: (String) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    groupIds: HashSet<String>,
    rowIndex: Int,
    itemIndex: Int,
    focusContent: Boolean
) {
    if (!ownsActions(session, busy)) return
    if (!active || locked) return
    // moveNav runs before the dispatch below, so the nav state already points at rowIndex and
    // itemIndex when a callback fires.
    if (focusContent) moveNav(layout, paths, nav, navStatus, nav.value.copy(pane = NavPane.Content, rowIndex = rowIndex, itemIndex = itemIndex))
    // Row kinds: 0 live TV, 1 groups, 2 movies, 3 series, 4 recordings.
    when (kinds.getOrNull(rowIndex)) {
        // Columns 0 to 3 are fixed tiles and channels begin at 4, so itemIndex 5 plays
        // channels[1]. Channels of another playlist are ignored.
        0 -> when (itemIndex) {
            0 -> onHub(Hub.Guide)
            1 -> status.value = "add-group"
            2 -> status.value = "manage-tv"
            3 -> onGuide()
            else -> channels.getOrNull(itemIndex - 4)?.let { channel ->
                if (channel.playlistId == playlistId) onPlay(channel.toPlay("mylist"))
            }
        }
        // Categories begin at column 2 and open with groups set, so onCategory receives the
        // group-mapped id.
        1 -> when (itemIndex) {
            0 -> status.value = "add-group"
            1 -> status.value = "groups"
            else -> categories.getOrNull(itemIndex - 2)?.let { category ->
                openCategory(active, session, busy, playlistId, groupIds, category, true, onCategory)
            }
        }
        // Columns 0 to 2 are fixed tiles. Movies start at contentOffset(2), and only items from
        // this playlist reach onMovies; series below follow the same rule.
        2 -> when (itemIndex) {
            0 -> onHub(Hub.Movies)
            1 -> status.value = "movies"
            2 -> onMediaKind(MediaKind.MOVIE)
            else -> movies.getOrNull(itemIndex - MyListPreview.contentOffset(2))?.takeIf { it.playlistId == playlistId }?.let { onMovies(it.id) }
        }
        3 -> when (itemIndex) {
            0 -> onHub(Hub.Series)
            1 -> status.value = "series"
            2 -> onMediaKind(MediaKind.SERIES)
            else -> series.getOrNull(itemIndex - MyListPreview.contentOffset(3))?.takeIf { it.playlistId == playlistId }?.let { onSeries(it.id) }
        }
        // Recordings have no fixed tiles, so itemIndex indexes the list directly. They play as
        // "MOVIE" with the file path, titled by the programme title, or by the file title when
        // that is blank.
        4 -> recordings.value.getOrNull(itemIndex)?.let { recording ->
            onPlay(
                PlayArgs(
                    "MOVIE",
                    recording.id,
                    recording.path,
                    recording.programmeTitle.takeIf { it.isNotBlank() } ?: recording.title,
                    returnSource = "mylist"
                )
            )
        }
    }
}
