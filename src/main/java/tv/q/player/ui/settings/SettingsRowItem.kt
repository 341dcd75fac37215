/*
 * Renders one entry of a settings list as a Compose row: a fixed-height highlight box with the row
 * label, an optional recording-storage panel and a separator line. The constructor captures all of
 * the screen's state. The invoke operator is called once per lazy-list index. It reads the row at
 * that index, works out selection from the shared nav state, and hands activation to
 * onSettingsRowClick, passing along the mutable menu, PIN and confirm states that the handler may
 * write.
 */
package tv.q.player.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.q.player.MainActivity
import tv.q.player.data.model.Playlist
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.player.RecordDrive
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.QTokens
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

/**
 * One row in a settings page list, holding every value the row body uses as an explicit field.
 */
internal class SettingsRowItem(
    private val items: List<SettingsRow>,
    private val rows: List<SettingsRow>,
    private val activity: MainActivity?,
    private val drives: State<List<RecordDrive>>,
    private val storageSettingsAvailable: Boolean,
    private val recordDir: State<String>,
    private val vm: SettingsViewModel,
    private val ctx: Context,
    private val linkSaved: State<Boolean>,
    private val onAdd: () -> Unit,
    private val active: State<Playlist?>,
    private val onManagePlaylist: (String) -> Unit,
    private val clockMode: State<PlayerClockMode>,
    private val vodPromptEnabled: State<Boolean>,
    private val pinOn: State<Boolean>,
    private val lists: State<List<Playlist>>,
    private val tokens: QTokens,
    private val nav: MutableState<NavState>,
    private val menuKind: MutableState<String>,
    private val menuTitle: MutableState<String>,
    private val menuIndex: MutableState<Int>,
    private val menu: MutableState<List<TvMenuItem>?>,
    private val boxLabel: MutableState<String>,
    private val pinEditing: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val verifyAction: MutableState<(() -> Unit)?>,
    private val menuPlaylistId: MutableState<String?>,
    private val confirmId: MutableState<String?>,
    private val scanningDrives: State<Boolean>
) {
    /**
     * Meant to be called from a lazy-list item whose index is valid for items; an out-of-range i
     * throws at the list lookup.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        val trailing = row.trailing
        // The match ignores case, so "On" or "ON" marks the row as switched on, while "Off" or any
        // other text leaves it off. This flag is the first argument of NavHighlightBox.
        val trailingOn = trailing.equals("On", ignoreCase = true)

        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // A row is highlighted only when focus is in the content pane and the nav item index
        // equals this row's index; for example, pane Content with itemIndex 3 highlights only i =
        // 3.
        val selected =
            nav.value.pane == NavPane.Content && nav.value.itemIndex == i

        // Row activation, rebuilt only when one of its inputs changes.
        val onClick = remember(
            i, rows, activity, drives, storageSettingsAvailable, recordDir, vm, ctx, linkSaved,
            onAdd, active, onManagePlaylist, clockMode, vodPromptEnabled, pinOn, lists,
        ) {
            {
                // The MutableState holders are passed themselves, not their values, so the handler
                // can open menus, start PIN entry or set a confirmation by writing to them.
                onSettingsRowClick(
                    i, nav, rows, activity, storageSettingsAvailable, vm, ctx, onAdd,
                    onManagePlaylist, drives, menuKind, menuTitle, menuIndex, menu, recordDir,
                    boxLabel, linkSaved, active, clockMode, vodPromptEnabled, pinEditing, pin,
                    pinOn, verifyAction, lists, menuPlaylistId, confirmId,
                )
            }
        }

        // Fixed-height row; the highlight follows the nav selection.
        NavHighlightBox(
            trailingOn,
            selected,
            onClick,
            Modifier.fillMaxWidth().height(52.dp)
                .padding(vertical = 2.dp),
            10.dp,
        ) {
            SettingsRow(row, showChevron = true)
        }
        // Only the row with id "rec:folder" gets the storage panel, which receives the current
        // record folder, the drive list and the scanning flag.
        if (row.id == "rec:folder") {
            RecordingStorageDetails(
                recordDir.value,
                drives.value,
                scanningDrives.value,
            )
        }

        // Thin separator between rows, inset from the edges.
        if (i < rows.lastIndex) {
            // The row at the last index of rows gets no separator, so a list of 4 draws lines
            // under rows 0 to 2 only.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(1.dp)
                    .background(tokens.stroke),
            )
        }
        }
    }
}

/** Draws [row]: title over subtitle, then the trailing text and, if asked, a chevron. */
@Composable
fun SettingsRow(row: SettingsRow, showChevron: Boolean = false) {
    val tokens = LocalQ.current
    Row(
        Modifier.fillMaxSize().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(row.title, color = tokens.text, fontSize = SettingsVisualStyle.RowTitleSp.sp, fontFamily = Outfit, maxLines = 1)
            if (row.subtitle.isNotBlank()) {
                Text(row.subtitle, color = tokens.muted, fontSize = SettingsVisualStyle.RowSubtitleSp.sp, fontFamily = Outfit, maxLines = 1)
            }
        }
        if (row.trailing.isNotBlank()) {
            Text(row.trailing, color = tokens.ice, fontSize = SettingsVisualStyle.RowSubtitleSp.sp, fontFamily = Outfit, maxLines = 1)
        }
        if (showChevron) Text("›", color = tokens.muted, fontSize = SettingsVisualStyle.RowTitleSp.sp, fontFamily = Outfit)
    }
}
