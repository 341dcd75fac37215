/*
 * Lays out the My List page with a floating mini preview pinned to its top-left corner. One
 * MyListMiniBinding is shared by both: the page receives it, and the overlay reads its covered and
 * highlighted flags and sends clicks to its onClick. The channel shown comes from the playback
 * session's preview flow, collected with lifecycle awareness.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.browse.miniPreviewHeight
import tv.q.player.ui.browse.miniPreviewWidth
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.PlayArgs

/**
 * Navigation callbacks pass straight through to MyListPage; category and media-kind selection
 * default to no-ops so callers may omit them, and the four services default to Koin injection.
 */
@Composable
fun MyListScreen(
    onHub: (Hub) -> Unit,
    onOpenVod: (String) -> Unit,
    onOpenSeries: (String) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onOpenFavouriteGuide: () -> Unit,
    repository: QRepository = koinInject(),
    store: SettingsStore = koinInject(),
    session: PlaybackSession = koinInject(),
    manager: RecordingManager = koinInject(),
    onCategorySelected: (Category) -> Unit = {},
    onMediaKindSelected: (MediaKind) -> Unit = {},
) {
    // remember keeps a single binding across recompositions, so the page and the overlay refer to
    // the same object; creating it inline would replace it on every recomposition.
    val binding = remember { MyListMiniBinding() }

    // The channel the mini preview shows; session.lastLive fills in while the
    // preview has none.
    val preview by session.preview.collectAsStateWithLifecycle()
    val channel = preview.channel
    val displayChannel = channel ?: session.lastLive

    // Box draws children in order, so the overlay sits above the page unless its zIndex lowers it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // repository, store, session and manager are passed by position, so their order must match
        // MyListPage's parameters.
        MyListPage(
            onHub = onHub,
            onOpenVod = onOpenVod,
            onOpenSeries = onOpenSeries,
            onPlay = onPlay,
            onOpenFavouriteGuide = onOpenFavouriteGuide,
            repository,
            store,
            session,
            manager,
            onCategorySelected,
            onMediaKindSelected,
            binding = binding,
        )
        // Mini preview over the page; zIndex(-1f) drops it below the page
        // content while it is covered.
        Box(
            modifier = Modifier
                .width(miniPreviewWidth)
                .height(miniPreviewHeight)
                .padding(start = 12.dp, top = 4.dp, end = 8.dp)
                .zIndex(if (binding.covered) -1f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Clicks are ignored while the page covers the mini.
            val onMiniClick = remember { { if (!binding.covered) binding.onClick() } }
            // nextUp is always an empty NowNext, so the mini preview gets no now/next programme
            // data from this screen.
            MiniPreview(
                session = session,
                channel = displayChannel,
                nextUp = NowNext(null, null),
                onClick = onMiniClick,
                highlighted = binding.highlighted,
                focusable = true,
            )
        }
    }
}
