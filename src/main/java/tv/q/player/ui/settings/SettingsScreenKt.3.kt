/*
 * Builds the Settings screen's menu behavior and refreshes dynamic Settings data each time the
 * screen resumes. The screen state is a set of MutableState holders: menu kind, title, focus
 * index, item list, selected playlist and pending removal. openChoices and openPlaylistMenu fill
 * these holders to show a list. applyMenu later reads the kind to decide what a chosen item means.
 * Afterwards it usually clears the list and resets the kind to "playlist", unless a branch returns
 * early to keep a list on screen.
 */
package tv.q.player.ui.settings

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import tv.q.player.account.BoxLabel
import tv.q.player.data.model.Playlist
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.player.RecordDrive
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavState

/** Add a lifecycle observer that refreshes dynamic Settings data when the lifecycle owner resumes. */
private fun DisposableEffectScope.observeLifecycle(
    owner: LifecycleOwner,
    model: SettingsViewModel,
    context: Context,
): DisposableEffectResult {
    // The observer acts only on ON_RESUME, so the drive list and link status are re-read each time
    // the owner comes back to the foreground.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.refreshDrives(context)
            model.refreshLink(context.filesDir)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose ends its callbacks when the effect leaves composition;
    // otherwise it would keep calling the model with this context.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * These one-line accessors read or write value directly with no checks, so null, empty strings or
 * out-of-range indexes pass through unchanged.
 */
private fun MutableState<String>.currentTitle(): String = value

private fun MutableState<Boolean>.flag(): Boolean = value

private fun MutableState<Boolean>.setFlag(
    next: Boolean,
) {
    value = next
}
private fun MutableState<Boolean>.otherFlag(): Boolean = value

private fun MutableState<Boolean>.setOtherFlag(next: Boolean) {
    value = next
}
private fun MutableState<String>.currentValue(): String = value

private fun MutableState<() -> Unit>.currentAction(): () -> Unit = value

private fun MutableState<String?>.currentLabel(): String? = value

private fun MutableState<String>.currentHint(): String = value

private fun MutableState<List<TvMenuItem>?>.currentItems(): List<TvMenuItem>? = value

private fun MutableState<Int>.currentIndex(): Int = value

private fun MutableState<Int>.setCurrentIndex(next: Int) {
    value = next
}

private fun MutableState<String>.inputText(): String = value

private fun MutableState<String>.menuKind(): String = value

private fun MutableState<String?>.selectedName(): String? = value

private fun MutableState<String?>.pendingRemove(): String? = value

private fun MutableState<String?>.currentStatus(): String? = value

internal fun MutableState<NavState>.currentNav(): NavState = value

/**
 * The index is reset to 0 so a new list never inherits a focus position from an earlier, possibly
 * longer list.
 */
private fun openChoices(
    kind: MutableState<String>,
    title: MutableState<String>,
    index: MutableState<Int>,
    items: MutableState<List<TvMenuItem>?>,
    heading: String,
    nextKind: String,
    choices: List<TvMenuItem>,
) {
    kind.setMenuKind(nextKind)
    title.setTitle(heading)
    index.setCurrentIndex(0)
    items.setCurrentItems(choices)
}

private fun openPlaylistMenu(
    playlists: State<List<Playlist>>,
    kind: MutableState<String>,
    title: MutableState<String>,
    selected: MutableState<String?>,
    index: MutableState<Int>,
    pendingRemove: MutableState<String?>,
    items: MutableState<List<TvMenuItem>?>,
    id: String,
) {
    // An unknown id returns before any state is touched, so the current menu stays as it was.
    val playlist = playlists.playlistsOf().firstOrNull { it.id == id } ?: return
    kind.setMenuKind("playlist")
    title.setTitle(playlist.name)
    selected.setSelected(playlist.id)
    index.setCurrentIndex(0)
    // Clearing the pending removal here means a confirmation started on one playlist can never let
    // a single Remove press delete another.
    pendingRemove.setText(null)
    val actions = mutableListOf<TvMenuItem>()
    // Use this playlist is listed even for the active playlist; only its label changes, and
    // applyMenu still calls activate when it is chosen.
    actions += TvMenuItem("use", if (playlist.isActive) "Already active" else "Use this playlist")
    actions += TvMenuItem("edit", "Edit")
    // The Servers item is offered only when the playlist type's enum name is XTREAM.
    if (playlist.type.name == "XTREAM") actions += TvMenuItem("servers", "Servers")
    actions += TvMenuItem("manage", "Manage playlist")
    actions += TvMenuItem("refresh", "Refresh")
    actions += TvMenuItem("remove", "Remove")
    items.setCurrentItems(actions)
}

/**
 * Interprets a chosen item by the current menu kind, where most item ids carry a kind prefix that
 * is stripped before parsing. For example, "mv:4" calls setMultiView(4), and "mv:x" falls back to
 * 0.
 */
private fun applyMenu(
    model: SettingsViewModel,
    context: Context,
    onManage: (String) -> Unit,
    kind: MutableState<String>,
    items: MutableState<List<TvMenuItem>?>,
    drives: State<List<RecordDrive>>,
    boxLabel: MutableState<String>,
    boxLinked: State<Boolean>,
    selected: MutableState<String?>,
    renameTarget: MutableState<String?>,
    input: MutableState<String>,
    renameInput: MutableState<String>,
    onEdit: (String) -> Unit,
    serversTarget: MutableState<String?>,
    pendingRemove: MutableState<String?>,
    item: TvMenuItem,
) {
    when (kind.menuKind()) {
        "profile" -> {
            val current = selected.selectedName()
            when (item.id) {
                "rename" -> {
                    renameTarget.setRenameTarget(current)
                    renameInput.setRenameInput(input.inputText())
                }
                "delete" -> if (current != null) model.deleteProfile(current)
            }
        }
        "theme" -> model.setTheme(item.id.removePrefix("theme:"))
        "clock" -> {
            // A clock id that matches no PlayerClockMode name yields null, and the setting is left
            // unchanged.
            val mode = PlayerClockMode.entries.firstOrNull { it.name == item.id.removePrefix("clock:") }
            if (mode != null) model.setPlayerClockMode(mode)
        }
        "mv" -> model.setMultiView(item.id.removePrefix("mv:").toIntOrNull() ?: 0)
        "box" -> {
            val size = item.id.removePrefix("box:")
            // Custom only posts a hint and saves no label; other sizes save the label, then rename
            // the box if it is linked or prompt the user to link it.
            if (size == "custom") {
                model.setStatus("Type a name below, then press Custom name")
            } else {
                boxLabel.setBoxLabel(BoxLabel.save(context.filesDir, size))
                if (boxLinked.isBoxLinked()) model.renameBox(size, context.filesDir) else
                    model.setStatus("This box is $size. Press Link this box")
            }
        }
        "sub" -> model.setSubtitleSize(item.id.removePrefix("sub:"))
        "text" -> model.setTextScale(item.id.removePrefix("text:"))
        "tint" -> model.setTextTint(item.id.removePrefix("tint:"))
        "win" -> model.setEpgWindow(item.id.removePrefix("win:").toIntOrNull() ?: 24)
        "auto" -> model.setEpgRefreshHours(item.id.removePrefix("auto:").toIntOrNull() ?: 24)
        "edge" -> model.setOverscanMode(item.id.removePrefix("edge:"))
        "idle" -> model.setGuideIdleSeconds(item.id.removePrefix("idle:").toIntOrNull() ?: 120)
        "cache" -> if (item.id == "ok") model.clearCache(context)
        "drive" -> if (item.id == "storage:refresh") {
            // Returning early keeps the drive menu open with the same kind, so the refreshed
            // drives can be picked.
            model.refreshDrives(context, true)
            return
        } else if (item.id == "storage:settings") {
            // The list is closed before leaving for device settings, and the return skips the kind
            // reset below.
            items.setCurrentItems(null)
            if (!DeviceSettings.open(context, Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                model.setStatus("Device storage settings are unavailable")
            return
        } else drives.recordDrivesOf().find { it.id == item.id }?.let {
            if (it.writable) model.setRecordDir(it.path) else model.setStatus("Folder unavailable; saved recording selection unchanged")
        }
        "cloud-confirm" -> if (item.id == "confirm") model.confirmCloudRestore() else model.cancelCloudRestore()
        else -> {
            // Every other kind, including "playlist", treats the item as an action on the selected
            // playlist.
            val name = selected.selectedName()
            when (item.id) {
                "use" -> name?.let(model::activate)
                "edit" -> name?.let(onEdit)
                "servers" -> name?.let { serversTarget.setServersTarget(it) }
                "refresh" -> name?.let(model::refresh)
                "manage" -> name?.let(onManage)
                // The first Remove asks for confirmation; a second Remove on the same playlist deletes it.
                "remove" -> if (pendingRemove.pendingRemove() == name) {
                    // With no selection both values are null and match, so nothing is deleted and
                    // the state is only cleared.
                    name?.let(model::delete)
                    pendingRemove.setText(null)
                    selected.setSelected(null)
                } else {
                    // The return keeps the kind and shows a two-item confirm list. Cancel matches
                    // no branch, so it only closes the list, and the pending name stays until
                    // openPlaylistMenu clears it.
                    pendingRemove.setText(name)
                    items.setCurrentItems(listOf(TvMenuItem("remove", "Confirm remove"), TvMenuItem("cancel", "Cancel")))
                    return
                }
            }
        }
    }
    // Every path that does not return early closes the list and falls back to the playlist menu
    // kind.
    items.setCurrentItems(null)
    kind.setMenuKind("playlist")
}
