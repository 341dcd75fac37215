/*
 * Builds the settings screen from view-model flows and two player-only preference flows, and turns
 * remote-control keys into actions. Select, back and long press all read the same shared state: an
 * optional context menu (items, index, title, kind, target id) and a NavState recording the
 * focused pane and indices. Opening a menu fills in the kind and target id first. Applying a menu
 * item closes it and passes kind, target and item id to the view model. AddPlaylistScreen simply
 * hands its arguments to LoginScreen.
 */
package tv.q.player.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.model.Playlist
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.prefs.PlayerPreferences
import tv.q.player.data.repo.QRepository
import tv.q.player.player.RecordDrive
import tv.q.player.ui.components.Hub
import tv.q.player.ui.login.LoginScreen
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

@Composable
fun SettingsScreen(
    onHubClick: (Hub) -> Unit,
    onBack: () -> Unit,
    onThemeChanged: (String?) -> Unit = {},
    onPlayersChanged: (String?) -> Unit = {},
    onNotificationsChanged: () -> Unit = {},
    viewModel: SettingsViewModel? = null,
) {
    // The view model is supplied by the caller; without one there is nothing to show.
    val vm: SettingsViewModel = viewModel ?: return
    // The context is needed only to read PlayerPreferences, which are keyed by context rather than
    // held by the view model.
    val context = LocalContext.current

    val playlists: List<Playlist> by vm.playlists.collectAsState()
    val tmdbLanguage: String by vm.tmdbLanguage.collectAsState()
    val tmdbEnabled: Boolean by vm.tmdbEnabled.collectAsState()
    val epgLanguage: String by vm.epgLanguage.collectAsState()
    val upscaleVod: Boolean by vm.upscaleVod.collectAsState()
    val subsLanguage: String by vm.subsLanguage.collectAsState()
    val whisperEnabled: Boolean by vm.whisperEnabled.collectAsState()
    val whisperLanguage: String by vm.whisperLanguage.collectAsState()
    val categoryList: List<CategoryPrefEntity> by vm.categories.collectAsState()
    val epgPrefer: String by vm.epgPrefer.collectAsState()
    val captionPreset: String by vm.captionPreset.collectAsState()
    val whisperAppearance: String by vm.whisperAppearance.collectAsState()
    val uiScale: Int by vm.uiScale.collectAsState()
    val fontScale: Int by vm.fontScale.collectAsState()
    val autoRefresh: Int by vm.autoRefresh.collectAsState()
    val activePlaylistId: String by vm.activePlaylistId.collectAsState()
    // Player-only preferences live in their own DataStore file.
    val playerClockMode: PlayerClockMode by PlayerPreferences
        .clockMode(context).collectAsState(initial = PlayerClockMode.Elapsed)
    // Until the DataStore emits, the clock shows Elapsed and skip-intros reads false.
    val skipIntrosEnabled: Boolean by PlayerPreferences
        .skipIntros(context).collectAsState(initial = false)
    // Without keys, the remembered derivedStateOf still recomputes whenever playlists or
    // activePlaylistId change, because both are state reads. Ids are compared as strings, so a
    // playlist with id 3 matches "3". The result is null when nothing matches.
    val activePlaylist: Playlist? by remember {
        derivedStateOf { playlists.firstOrNull { it.id.toString() == activePlaylistId } }
    }
    val recordDrives: List<RecordDrive> by vm.recordDrives.collectAsState()
    val myListRestoreInProgress: Boolean by vm.myListRestoreInProgress.collectAsState()

    // Context menu shown over the settings list; null while closed.
    var menu by remember { mutableStateOf<List<TvMenuItem>?>(null) }
    // Index into the open menu's items, reset to 0 each time a menu opens.
    var menuIndex by remember { mutableStateOf(0) }
    var menuTitle by remember { mutableStateOf("") }
    var menuKind by remember { mutableStateOf("") }
    var menuTargetId by remember { mutableStateOf("") }

    val myListRestoreTicket: QRepository.MyListRestoreTicket? by vm.myListRestoreTicket.collectAsState()

    // Holds the focused pane plus hubIndex and itemIndex. Handlers replace it with copy() so that
    // Compose sees a new value.
    var navState by remember { mutableStateOf(NavState()) }

    // One settings row. Ids prefixed "pl:" point at a playlist, "prof:" at a profile.
    data class SettingsRow(
        val section: String,
        val title: String,
        val value: String? = null,
        val onCycle: (() -> Unit)? = null,
        val isDestructive: Boolean = false,
        val info: String? = null,
        val id: String? = null,
    )

    // Rebuilt only when playlists changes. Each playlist becomes a row with id "pl:<id>", which
    // onLongPress later parses back. No onCycle is set, so these rows are acted on by long press
    // only.
    val rows: List<SettingsRow> = remember(playlists) {
        playlists.map { playlist ->
            SettingsRow(section = "Playlists", title = playlist.name, id = "pl:${playlist.id}")
        }
    }

    // An itemIndex outside rows gives null from getOrNull, and the row's action is skipped.
    fun activateRow() {
        rows.getOrNull(navState.itemIndex)?.onCycle?.invoke()
    }

    // Closes the open context menu and hands the chosen action to the view model.
    fun applyMenu(item: TvMenuItem) {
        // The menu closes before the view model is called, and "cancel" is forwarded like any
        // other item id.
        menu = null
        vm.applyMenuAction(menuKind, menuTargetId, item.id)
    }

    fun openPlaylistMenu(playlistId: String) {
        menuKind = "playlist"
        // Falls back to an empty title when no playlist has that id.
        menuTitle = playlists.firstOrNull { it.id.toString() == playlistId }?.name ?: ""
        menuTargetId = playlistId
        menuIndex = 0
        menu = listOf(
            TvMenuItem("rename", "Rename"),
            TvMenuItem("delete", "Delete"),
            TvMenuItem("cancel", "Cancel"),
        )
    }

    // Enter / OK: act on the open menu first, otherwise on the focused pane.
    val onSelect: () -> Unit = remember(rows) {
        {
            // Precedence matters: an open menu captures Enter regardless of the focused pane.
            if (menu != null) {
                menu?.getOrNull(menuIndex)?.let { applyMenu(it) }
            } else if (navState.pane == NavPane.Hub) {
                // A hubIndex past the end of Hub.bar is ignored.
                Hub.bar.getOrNull(navState.hubIndex)?.let { onHubClick(it) }
            } else if (navState.pane == NavPane.Categories) {
                // From Categories, the first Enter only moves focus into Content; a second Enter
                // activates the row.
                navState = navState.copy(pane = NavPane.Content)
            } else {
                activateRow()
            }
        }
    }

    // Back: close the menu, then step out of the content pane, then go home.
    val onBackKey: () -> Boolean = remember {
        {
            if (menu != null) {
                menu = null
            } else if (navState.pane == NavPane.Content) {
                navState = navState.copy(pane = NavPane.Categories)
            } else {
                onHubClick(Hub.Home)
            }
            // The key is always reported as handled, including when the handler navigates to Home.
            true
        }
    }

    // Long press on a playlist or profile row opens its context menu.
    val onLongPress: () -> Unit = remember(rows) {
        {
            // Long press does nothing outside the Content pane.
            if (navState.pane == NavPane.Content) {
                val row = rows.getOrNull(navState.itemIndex)
                if (row != null && row.id != null && row.id.startsWith("pl:")) {
                    // For example, row id "pl:7" opens the playlist menu with target id "7".
                    openPlaylistMenu(row.id.removePrefix("pl:"))
                }
                // Checked separately from the playlist case. "prof:add" is excluded, so that entry
                // never gets a rename/delete menu.
                if (row != null && row.id != null && row.id.startsWith("prof:") && row.id != "prof:add") {
                    menuKind = "profile"
                    menuTitle = row.title
                    menuTargetId = row.id.removePrefix("prof:")
                    menuIndex = 0
                    menu = listOf(
                        TvMenuItem("rename", "Rename"),
                        TvMenuItem("delete", "Delete"),
                        TvMenuItem("cancel", "Cancel"),
                    )
                }
            }
        }
    }
}
