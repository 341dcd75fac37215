/*
 * Shows the current recording folder in settings. It resolves the effective folder from the saved
 * path and the drive whose id is "internal", then finds the drive at that path. That drive's
 * label, availability message, space and description are shown; if no drive matches, one status
 * line replaces them. Every other drive follows with its capacity, and a fixed help note ends the
 * list. All text comes from StorageReport helpers and the theme tokens, and the composable keeps
 * no state of its own.
 */
package tv.q.player.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.player.RecordDrive
import tv.q.player.player.StorageReport
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

@Composable
fun RecordingStorageDetails(
    savedPath: String,
    drives: List<RecordDrive>,
    refreshing: Boolean
) {
    val tokens = localQ.current
    // Null when no drive has the id "internal"; selectedPath then gets an empty string as the
    // internal path.
    val internal = drives.firstOrNull { it.id == "internal" }
    val effective = StorageReport.selectedPath(savedPath, internal?.path.orEmpty())
    // Matched by exact path. When nothing matches, the else branch shows a status line instead of
    // the drive's details.
    val selected = drives.firstOrNull { it.path == effective }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            if (refreshing) "Refreshing storage…" else "Current selection",
            color = tokens.ice,
            fontSize = 12.sp,
            fontFamily = outfit
        )
        if (selected != null) {
            Text(
                selected.label,
                color = tokens.text,
                fontSize = 13.sp,
                fontFamily = outfit
            )
            // Without an internal drive, a fixed folder description is passed in place of the
            // internal path.
            val availability = StorageReport.selectionMessage(
                effective,
                selected.writable,
                internal?.path ?: "App-private recordings folder"
            )
            Text(
                availability,
                color = if (selected.writable) tokens.text else tokens.ice,
                fontSize = 12.sp,
                fontFamily = outfit
            )
            Text(
                StorageReport.space(selected.totalBytes, selected.availableBytes),
                color = tokens.ice,
                fontSize = 13.sp,
                fontFamily = outfit
            )
            Text(
                selected.storageDescription,
                color = tokens.muted,
                fontSize = 11.sp,
                fontFamily = outfit
            )
        } else {
            // A blank saved path gets a generic message. Otherwise the saved folder is shown, with
            // a note that it is left unchanged.
            val status = if (savedPath.isBlank()) {
                "Storage information not yet available"
            } else {
                "Saved folder: $savedPath\nAvailability not yet checked; saved selection unchanged."
            }
            Text(status, color = tokens.muted, fontSize = 12.sp, fontFamily = outfit)
        }
        // When no drive matched, no path equals the effective one, so every drive is listed here.
        // Non-writable drives get fixed text instead of a space figure.
        drives.filter { it.path != effective }.forEach { drive ->
            val capacity = if (drive.writable) StorageReport.space(drive.totalBytes, drive.availableBytes)
            else "Unavailable / not writable"
            Text(
                "${drive.label} · $capacity",
                color = tokens.muted,
                fontSize = 12.sp,
                fontFamily = outfit
            )
        }
        Text(
            "Space is measured on each recording folder's backing filesystem (decimal GB). Choose Save to for other folders or Refresh drives.",
            color = tokens.muted,
            fontSize = 11.sp,
            fontFamily = outfit
        )
    }
}
