/*
 * One recordings list entry; path, reminderId and recordingId default to empty strings.
 */
package tv.q.player.ui.recordings

data class RecordingsRow(
    val id: String,
    val title: String,
    val subtitle: String,
    val kind: String,
    val path: String = "",
    val reminderId: String = "",
    val recordingId: String = ""
)
