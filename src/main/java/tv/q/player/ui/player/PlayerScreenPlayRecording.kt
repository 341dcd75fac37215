/*
 * Click callback for a recordings list entry that stores which entry was chosen, hides the list
 * and then starts playback through onPlay.
 */
package tv.q.player.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import tv.q.player.player.RecordingFile
import tv.q.player.ui.nav.PlayArgs

// Play recording handler: remember its index, close the list, then play it as a movie.
@Suppress("FunctionName")
internal class PlayerScreenPlayRecording(
    private val index: Int,
    private val onPlay: (PlayArgs) -> Unit,
    private val rec: RecordingFile,
    private val recordingIndexDelegate: MutableIntState,
    private val recListDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Both state writes happen before onPlay, so the chosen index and the closed list are
        // already in place when navigation starts.
        setRecordingIndex(recordingIndexDelegate, index)
        setRecListOpen(recListDelegate, false)
        // A recording always plays as kind "MOVIE", never live, with its file path as the URL and
        // "recordings" as the parent route.
        onPlay(PlayArgs(kind = "MOVIE", id = rec.id, url = rec.path, title = rec.title, live = false, source = "recordings"))
    }
}
