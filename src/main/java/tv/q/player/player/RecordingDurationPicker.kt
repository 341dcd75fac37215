/*
 * Shows a single-choice dialog that starts at defaultIndex and passes the chosen hour count to
 * selected only on Start recording. The labels must stay in the same order as
 * RecordingDuration.hours, because the chosen row indexes that list.
 */
package tv.q.player.player

import android.app.AlertDialog
import android.content.Context

internal object RecordingDurationPicker {
    fun show(context: Context, channelName: String, selected: (Int) -> Unit) {
        var index = RecordingDuration.defaultIndex
        AlertDialog.Builder(context)
            .setTitle("Record $channelName")
            .setMessage(null)
            .setSingleChoiceItems(
                arrayOf("1 hour", "2 hours", "3 hours"),
                index,
            ) { _, which -> index = which }
            .setPositiveButton("Start recording") { _, _ -> selected(RecordingDuration.hours[index]) }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
