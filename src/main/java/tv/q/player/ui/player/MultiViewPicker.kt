/*
 * Builds the full-screen, D-pad driven picker that chooses the live channel for one multi-view
 * screen. Category rows come from the view model's guide categories, filtered to the active
 * playlist. The selected category id is written back to vm.multiCategory, and the channels the
 * view model caches are shown only once their categoryId matches that selection. A band of
 * channels around the focused row drives now/next loading, which refreshes at each minute boundary
 * and merges into the map passed to MultiPickerGuide.accept. Moves go through
 * MultiView.movePicker, and choosing a channel closes the picker only when onChoose returns true.
 */
package tv.q.player.ui.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.ui.browse.CategoryList
import tv.q.player.ui.browse.ChannelIndexList
import tv.q.player.ui.browse.liveCategories
import tv.q.player.ui.clock.QClock
import tv.q.player.ui.home.HomeEpgRefresh
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

// Per-screen channel picker: category list, channel band and a now/next detail panel.
@Composable
internal fun MultiViewPicker(
    vm: PlayerViewModel,
    screen: Int,
    playing: Channel?,
    onChoose: (Channel) -> Boolean,
    onClose: () -> Unit,
) {
    val q = localQ.current
    val epgCats by vm.guideCats.collectAsStateWithLifecycle()
    val activePlaylist by vm.multiPlaylistId.collectAsStateWithLifecycle()
    val alsoLive by vm.multiPinOn.collectAsStateWithLifecycle()
    val category by vm.multiCategory.collectAsStateWithLifecycle()
    val cached by vm.multiPickerChannels.collectAsStateWithLifecycle()
    val nowNextById by vm.guideNowById.collectAsStateWithLifecycle()
    // Keyed by activePlaylist, so switching playlists drops the accumulated now/next entries
    // instead of merging them into another playlist's guide.
    var freshNowById by remember(activePlaylist) { mutableStateOf<Map<String, NowNext>>(emptyMap()) }
    // Separates "Loading guide…" from "No current guide listing" in the detail panel. It starts
    // true and is cleared only after the first fetch for a band returns.
    var guideLoading by remember { mutableStateOf(true) }
    // Keyed by screen, so editing a different screen starts again on the category pane and lands
    // on the playing channel's category once more.
    var nav by remember(screen) { mutableStateOf(NavState(NavPane.Categories)) }
    var initialLanding by remember(screen) { mutableStateOf(false) }
    // OK acts on KeyUp only after a KeyDown was seen here, so a release carried over from elsewhere is ignored.
    var okDown by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Recomputed only when the categories, the playlist or the multiPinOn flag change, so the row
    // list stays stable while the user moves through it.
    val rows = remember(epgCats, activePlaylist, alsoLive) {
        liveCategories(epgCats.filter { it.playlistId == activePlaylist }, emptySet(), alsoLive)
    }
    // Falls back to ALL when the category index is past the end of the rows.
    val selectedId = rows.getOrNull(nav.categoryIndex)?.id ?: "ALL"
    // Never paint rows from another category; show Loading until the selected one is ready.
    val visible = when {
        cached.categoryId != selectedId || category != selectedId -> emptyList()
        else -> cached.channels
    }
    // Example: moving from ALL to category 5 makes selectedId "5" while category is still "ALL"
    // until the effect below writes it. Until then visible is empty and Loading is shown.
    val loading = cached.categoryId != selectedId || category != selectedId || !cached.ready
    // The band is taken around nav.itemIndex, so scrolling the channel list changes which ids are
    // fetched below.
    val band = MultiPickerGuide.window(visible, nav.itemIndex)
    // Guide base map merged with freshly loaded now/next entries.
    val state = MultiPickerGuide.accept(nowNextById + freshNowById, visible, activePlaylist.orEmpty(), System.currentTimeMillis())
    val focused = visible.getOrNull(nav.itemIndex)
    val now = focused?.let { state[it.id] }
    // Loads now/next for the visible band, then refreshes it at each minute boundary.
    LaunchedEffect(activePlaylist, selectedId, band.map { it.id }) {
        guideLoading = true
        // With an empty band the effect returns before any fetch, so guideLoading keeps the true
        // value set just above.
        val initialRange = band.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        var boundarySafeNowNext = vm.multiNowNext(initialRange)
        while (true) {
            // Entries are added to the earlier ones rather than replacing them, so channels from
            // bands seen before keep their listings until the playlist changes.
            freshNowById = freshNowById + boundarySafeNowNext
            guideLoading = false
            // The wait ends at the next minute boundary, so the "on now" entry rolls over close to
            // when programmes change.
            delay(HomeEpgRefresh.delayUntilNextMinute(System.currentTimeMillis()))
            boundarySafeNowNext = vm.multiNowNext(initialRange)
        }
    }
    // runCatching keeps a failed focus request from crashing the first composition.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Lands once on the playing channel's category; otherwise resets an out-of-range category index.
    LaunchedEffect(rows) {
        // The landing runs only once more than two rows exist. If playing is null or its category
        // is missing, indexOfFirst returns -1, which is coerced to the first row.
        if (!initialLanding && rows.size > 2) {
            val i = rows.indexOfFirst { it.id == playing?.categoryId }
            nav = nav.copy(categoryIndex = i.coerceAtLeast(0), itemIndex = 0)
            initialLanding = true
        } else if (nav.categoryIndex >= rows.size) {
            nav = nav.copy(pane = NavPane.Categories, categoryIndex = 0, itemIndex = 0)
        }
    }
    // Tell the view model which category to load.
    LaunchedEffect(selectedId) { vm.multiCategory.value = selectedId }
    // Clamps the channel index when the list shrinks. For example, index 25 with 10 channels
    // becomes 9. With no channels the upper bound is lifted to 0, because coerceIn(0, -1) would
    // throw.
    LaunchedEffect(visible.size) { nav = nav.copy(itemIndex = nav.itemIndex.coerceIn(0, (visible.size - 1).coerceAtLeast(0))) }

    Column(
        Modifier
            .fillMaxSize()
            .background(q.bg.copy(alpha = 0.98f))
            .padding(24.dp)
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent {
                val key = it.nativeKeyEvent
                val dpad = keyToDpad(key.keyCode)
                // Back and Escape are consumed on both key down and key up, so neither reaches the
                // screen behind. Closing happens only on key down.
                if (key.keyCode == KeyEvent.KEYCODE_BACK || key.keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (it.type == KeyEventType.KeyDown) onClose()
                    true
                } else when (dpad) {
                    Dpad.Ok -> {
                        // Only the first KeyDown arms okDown, so holding OK and auto-repeating
                        // does not trigger several actions.
                        if (it.type == KeyEventType.KeyDown) { if (key.repeatCount == 0) okDown = true }
                        else if (it.type == KeyEventType.KeyUp && okDown) {
                            okDown = false
                            // OK on the category pane moves to channels; on the channel pane it chooses the focused channel.
                            if (nav.pane == NavPane.Categories) nav = MultiView.movePicker(nav, Dpad.Right, rows.size, visible.size)
                            else visible.getOrNull(nav.itemIndex)?.let { if (onChoose(it)) onClose() }
                        }
                        true
                    }
                    // Keys that are not D-pad keys return false and pass on. Other directions move
                    // only on KeyDown and mark initialLanding, so a later rows update will not
                    // jump back to the playing channel's category.
                    null -> false
                    else -> { if (it.type == KeyEventType.KeyDown) { initialLanding = true; nav = MultiView.movePicker(nav, dpad, rows.size, visible.size) }; true }
                }
            },
    ) {
        // screen is zero-based, so screen 0 is shown as SCREEN 1.
        Text("SCREEN ${screen + 1} · LIVE TV / TV GUIDE", color = q.ice, fontSize = 17.sp, fontFamily = outfit)
        Text(playing?.name ?: "Empty screen", color = q.muted, fontSize = 12.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(14.dp))
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // A click on a category sets initialLanding for the same reason as a D-pad move: the
            // one-time landing must not override the user's choice.
            CategoryList(rows, selectedId, nav, { id -> initialLanding = true; nav = nav.copy(pane = NavPane.Categories, categoryIndex = rows.indexOfFirst { it.id == id }.coerceAtLeast(0), itemIndex = 0) }, onHome = onClose, homeLabel = "Multi-view", modifier = Modifier.width(226.dp).fillMaxHeight())
            Spacer(Modifier.width(16.dp))
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Loading state until the selected category's channels are ready.
                if (loading) Text("Loading channels…", Modifier.padding(24.dp), color = q.muted, fontFamily = outfit)
                else ChannelIndexList(visible, state, playing?.id, nav, onPlay = { channel -> if (onChoose(channel)) onClose() })
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.width(230.dp).fillMaxHeight().background(q.surface).padding(16.dp)) {
                Text(focused?.name ?: "Select a channel", color = q.text, fontSize = 16.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(14.dp))
                Text("ON NOW", color = q.ice, fontSize = 11.sp, fontFamily = outfit)
                // With no listing for the focused channel, the text depends on guideLoading:
                // "Loading guide…" while a fetch is pending, otherwise "No current guide listing".
                Text(now?.now?.title ?: if (guideLoading) "Loading guide…" else "No current guide listing", color = q.text, fontSize = 14.sp, fontFamily = outfit, maxLines = 3, overflow = TextOverflow.Ellipsis)
                now?.now?.let { Text("${QClock.hm(it.startMs)} – ${QClock.hm(it.endMs)}", color = q.muted, fontSize = 11.sp, fontFamily = outfit) }
                Spacer(Modifier.height(12.dp))
                Text("NEXT", color = q.ice, fontSize = 11.sp, fontFamily = outfit)
                Text(now?.next?.title ?: "No next listing", color = q.text, fontSize = 13.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
                now?.next?.let { Text("${QClock.hm(it.startMs)} – ${QClock.hm(it.endMs)}", color = q.muted, fontSize = 11.sp, fontFamily = outfit) }
                Spacer(Modifier.height(12.dp))
                // A missing description renders as empty text rather than a placeholder.
                Text(now?.now?.description.orEmpty(), color = q.muted, fontSize = 12.sp, fontFamily = outfit, maxLines = 6, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("↑↓ Scan · → Channels · ← Categories · OK Change this screen · Back Cancel", color = q.muted, fontSize = 12.sp, fontFamily = outfit)
    }
}
