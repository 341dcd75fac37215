/*
 * Builds the "My Q" library page for a TV player. Flows from the repository, the settings store,
 * the playback session and the recording manager are collected, and nothing shows until every
 * source matches the active playlist and profile. The results are filtered into sections for
 * channels, TV groups, movies, series and recordings. Each section becomes a list of ids, the
 * leading action ids first, that drives a D-pad `TvNavFrame`, scroll-following, now/next polling
 * for visible channels, and picker and context-menu overlays. Shared move/capture state gates hub
 * switching, back handling, key tracking and selection throughout.
 */
package tv.q.player.ui.mylist

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.NavStateSaver
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

@Composable
fun MyListScreen(
    onOpenPlaylist: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onBack: () -> Unit,
    initialTab: MyListTab = MyListTab.Overview,
) { }
