/*
 * Shows a dialog for editing one playlist's list of server base URLs. It loads the playlist by id
 * through SettingsViewModel and shows the editor only for XTREAM playlists. The left column picks
 * the preferred server. The right column adds a server, which is gated by Premium, or removes the
 * selected one after a second confirming press. Every edit goes through change(), which blocks
 * re-entry with busy, saves through the view model and then reloads the playlist so the lists show
 * what was stored. Back presses first cancel a pending removal and are ignored while a save is
 * running.
 */
package tv.q.player.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import tv.q.player.account.PremiumAccess
import tv.q.player.account.PremiumFeatures
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.repo.ManualServers
import tv.q.player.ui.components.QField
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.settings.SettingsViewModel
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/** Dialog for managing an Xtream playlist's servers; one login, many bases. */
@Composable
fun ManualServerControls(
    playlistId: String,
    vm: SettingsViewModel,
    onClose: () -> Unit,
) {
    val t = LocalQ.current
    // These states are remembered with playlistId as the key, so opening the dialog for a
    // different playlist starts again with nothing loaded, nothing selected and empty inputs.
    val saved = remember(playlistId) { mutableStateOf<PlaylistEntity?>(null) }
    val loading = remember(playlistId) { mutableStateOf(true) }
    val label = remember(playlistId) { mutableStateOf("") }
    val base = remember(playlistId) { mutableStateOf("") }
    val busy = remember(playlistId) { mutableStateOf(false) }
    val message = remember(playlistId) { mutableStateOf<String?>(null) }
    val selected = remember(playlistId) { mutableStateOf<String?>(null) }
    val confirmRemove = remember(playlistId) { mutableStateOf(false) }
    // Holds the right column's measured height in pixels, which is passed as the viewport of both
    // QFields. It is 0 until onSizeChanged first reports a size.
    val viewportHeight = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val filesDir = ctx.filesDir
    // Read during composition to choose what the add panel shows. change() checks PremiumAccess
    // again when an add is attempted.
    val premium = PremiumAccess.unlocked(filesDir)

    // The action is "add", "remove" or "prefer", target is the server base and name is the label,
    // which only add uses. The premium check runs before the busy check, so the Premium message
    // appears even while a save is in progress. All the guards return before busy is set, so a
    // rejected call changes no state except that message.
    fun change(action: String, target: String, name: String = "") {
        if (action == "add" && !PremiumFeatures.addServer(PremiumAccess.unlocked(filesDir))) {
            message.value = "Adding a server is part of Premium."
            return
        }
        if (busy.value) return
        val current = saved.value ?: return
        // Removal needs the confirm step to be armed and at least two servers. For example, with a
        // single server the call returns without saving or showing a message.
        if (action == "remove" && (!confirmRemove.value || ManualServers.all(current).size <= 1)) return
        // busy is set before the coroutine starts, so a second press before the save finishes
        // returns at the busy check. The finally block always clears it.
        busy.value = true
        message.value = "Saving…"
        scope.launch {
            try {
                if (!vm.changeManualServer(playlistId, name, target, action)) {
                    // A false result covers every rejection by the view model, so one message
                    // lists the likely causes.
                    message.value = "Could not save. Check the URL, duplicate entry or server limit."
                    return@launch
                }
                // Reloads the stored playlist so preference, order and membership come from what
                // was saved, not from the arguments.
                saved.value = vm.playlistForEdit(playlistId)
                message.value = if (action == "prefer") "Preferred for new connections." else "Saved."
                // The removed base no longer exists, so the selection is cleared. Inputs are
                // cleared only after a successful add, which keeps rejected text editable.
                if (action == "remove") selected.value = null
                confirmRemove.value = false
                if (action == "add") { label.value = ""; base.value = "" }
            } catch (e: CancellationException) {
                // Rethrowing lets coroutine cancellation pass through instead of being reported as
                // a failed save.
                throw e
            } catch (e: Exception) {
                message.value = "Could not save servers. Please try again."
            } finally {
                busy.value = false
            }
        }
    }

    // Runs once per playlistId. loading is cleared in finally, so a failed load still leaves the
    // spinner text. With saved still null, the loading error message is shown in place of the
    // editor.
    LaunchedEffect(playlistId) {
        try {
            saved.value = vm.playlistForEdit(playlistId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = "Could not load servers."
        } finally {
            loading.value = false
        }
    }
    // This handler is used both for dialog dismissal and for the bottom button. It does nothing
    // while busy, otherwise it first closes the remove confirmation, and only then calls onClose.
    fun back() { when { busy.value -> Unit; confirmRemove.value -> confirmRemove.value = false; else -> onClose() } }

    // Turning off the platform default width lets the column fill the window up to the 760dp cap.
    Dialog(::back, DialogProperties(usePlatformDefaultWidth = false)) {
        val shape = RoundedCornerShape(20.dp)
        Column(
            Modifier
                .padding(12.dp)
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .fillMaxHeight(.92f)
                .background(t.bg, shape)
                .border(1.dp, t.stroke, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Servers", color = t.text, fontSize = 22.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold)
            val p = saved.value
            if (loading.value) Text("Loading…", color = t.muted, fontFamily = outfit)
            else if (p?.type == "XTREAM") {
                val servers = ManualServers.all(p)
                Text("${p.name}  ·  one playlist, shared username and password", color = t.ice, fontSize = 13.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Preferred for new connections. Backups are used if that server fails. Changes save immediately.", color = t.muted, fontSize = 12.sp, fontFamily = outfit)
                Text("Original endpoint: ${p.server ?: ""}", color = t.muted, fontSize = 12.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // weight(1f) gives the row the height left under the headers, so each column
                // scrolls on its own.
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                    Column(
                        Modifier.weight(1.15f).fillMaxHeight().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("Server preference", color = t.text, fontSize = 15.sp, fontFamily = outfit)
                        servers.forEach { server ->
                            val preferred = server.base == p.preferredServer || (p.preferredServer.isBlank() && server.base == servers.firstOrNull()?.base)
                            // Keying by base keeps each row's identity and focus attached to its
                            // server when the list changes after a save.
                            key(server.base) {
                                ServerPreferenceRow(
                                    label = server.label.ifBlank { "Server" },
                                    base = server.base,
                                    preferred = preferred,
                                    selected = selected.value == server.base,
                                    onClick = {
                                        if (!busy.value) {
                                            selected.value = server.base
                                            confirmRemove.value = false
                                            // Clicking a row that is not preferred both selects it
                                            // and saves it as preferred. Clicking the preferred
                                            // row only selects it, for example so it can be
                                            // removed.
                                            if (!preferred) change("prefer", server.base)
                                        }
                                    },
                                )
                            }
                        }
                        if (servers.isEmpty()) Text("No servers configured", color = t.muted, fontSize = 12.sp, fontFamily = outfit)
                    }
                    Column(
                        Modifier.weight(.95f).fillMaxHeight()
                            .onSizeChanged { viewportHeight.intValue = it.height }
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Add server", color = t.text, fontSize = 15.sp, fontFamily = outfit)
                        if (!premium) Text("Adding another server is part of Premium. The servers already here keep working.", color = t.muted, fontSize = 12.sp, fontFamily = outfit)
                        else {
                            Text("Same login. This does not create another playlist.", color = t.muted, fontSize = 12.sp, fontFamily = outfit)
                            QField(label.value, { label.value = it }, "Server label", viewportPx = viewportHeight.intValue)
                            QField(base.value, { base.value = it }, "Server base URL", keyboardType = KeyboardType.Uri, viewportPx = viewportHeight.intValue)
                            ServerAction("Add and save", false) { change("add", base.value, label.value) }
                        }
                        // The selection is looked up in the current list, so a base that no longer
                        // exists after a reload gives null and hides the remove controls.
                        val selectedServer = servers.firstOrNull { it.base == selected.value }
                        // The remove button appears only when there are at least two servers,
                        // which matches the size check in change().
                        if (selectedServer != null && servers.size > 1) {
                            if (confirmRemove.value) {
                                Text("Remove ${selectedServer.label.ifBlank { "this server" }}? Pinned playback may stop.", color = t.text, fontSize = 12.sp, fontFamily = outfit)
                                // The first press only arms confirmRemove. This second press is
                                // the one that calls change("remove"), which checks the flag
                                // again.
                                ServerAction("Confirm remove", false) { change("remove", selectedServer.base) }
                            } else ServerAction("Remove server", false) { if (!busy.value) confirmRemove.value = true }
                        } else if (servers.size <= 1) Text("Keep at least one server.", color = t.muted, fontSize = 12.sp, fontFamily = outfit)
                    }
                }
            } else if (message.value == null) Text("Playlist unavailable.", color = t.muted, fontFamily = outfit)
            message.value?.let { Text(it, color = t.ice, fontSize = 13.sp, fontFamily = outfit) }
            // While a removal is pending, the button reads Back and back() only closes the
            // confirmation.
            ServerAction(if (confirmRemove.value) "Back" else "Close", false, modifier = Modifier.width(120.dp), onClick = ::back)
        }
    }
}

/**
 * The trailing tag shows "Preferred" before "Selected", so a row that is both is tagged Preferred.
 * The highlighted style follows preferred alone.
 */
@Composable private fun ServerPreferenceRow(label: String, base: String, preferred: Boolean, selected: Boolean, onClick: () -> Unit) =
    ServerAction(label, preferred, modifier = Modifier.fillMaxWidth(), detail = base, trailing = when { preferred -> "Preferred"; selected -> "Selected"; else -> "" }, onClick = onClick)

/**
 * Focus is shown by the container colour and a thicker ice-coloured border, because focused scale
 * is fixed at 1 and the glow is transparent. The selected flag only changes the resting colours
 * and the label weight.
 */
@Composable private fun ServerAction(label: String, selected: Boolean, modifier: Modifier = Modifier, detail: String = "", trailing: String = "", onClick: () -> Unit) {
    val t = LocalQ.current
    val shape = RoundedCornerShape(8.dp)
    val follow = listsFollowFinger()
    // propagateMinConstraints passes the caller's minimum size to the Surface. With
    // Modifier.width(120.dp), for example, the button is exactly 120dp wide.
    Box(modifier, propagateMinConstraints = true) {
        Surface(onClick, Modifier.fillMaxWidth(), shape = ClickableSurfaceDefaults.shape(shape), colors = ClickableSurfaceDefaults.colors(containerColor = if (selected) t.ice.copy(.10f) else t.card.copy(.48f), contentColor = t.text, focusedContainerColor = t.ice.copy(.18f), focusedContentColor = t.text), scale = ClickableSurfaceDefaults.scale(focusedScale = 1f), border = ClickableSurfaceDefaults.border(border = Border(BorderStroke(1.dp, if (selected) t.ice.copy(.55f) else t.stroke), shape = shape), focusedBorder = Border(BorderStroke(1.5.dp, t.ice), shape = shape)), glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(Color.Transparent, 0.dp))) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(label, color = t.text, fontSize = 13.sp, fontFamily = outfit, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal, lineHeight = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (detail.isNotBlank()) Text(detail, color = t.muted, fontSize = 11.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (trailing.isNotBlank()) Text(trailing, color = t.ice, fontSize = 10.sp, fontFamily = outfit, maxLines = 1)
            }
        }
        // When listsFollowFinger() returns true, a Box the same size as the Surface is drawn over
        // it and takes navClickable with the same onClick.
        if (follow) Box(Modifier.matchParentSize().navClickable(onClick))
    }
}
