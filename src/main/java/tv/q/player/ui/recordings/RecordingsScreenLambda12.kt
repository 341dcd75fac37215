/*
 * Packages fifteen values from the recordings screen into a no-argument callable, so one action
 * can be passed around as an object and run later with all the state it needs. When invoked, it
 * hands every value to recordingsLambda12 unchanged and in constructor order. The MutableState
 * fields are shared with the screen, so whatever that function writes into them is seen by the
 * composition that holds them.
 */
package tv.q.player.ui.recordings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderStore

internal class RecordingsScreenLambda12(
    private val `$onSelect`: (tv.q.player.player.Recording) -> Unit,
    private val `$isLive`: Boolean,
    private val `$page`: CinemaPage,
    private val `$visibleRecs`: List<tv.q.player.player.Recording>,
    private val `$selected$delegate`: MutableState<tv.q.player.player.Recording?>,
    private val `$expanded$delegate`: MutableState<String?>,
    private val `$recordingManager`: RecordingManager,
    private val `$context`: Context,
    private val `$pending$delegate`: MutableState<RecordingsViewModel.PendingOp?>,
    private val `$onPlay`: (tv.q.player.player.Recording) -> Unit,
    private val `$scope`: CoroutineScope,
    private val `$reminderStore`: ReminderStore,
    private val `$reminderPending$delegate`: MutableState<Channel?>,
    private val `$channel`: Channel,
    private val `$dialogOpen$delegate`: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The argument order must match recordingsLambda12's parameters: `$onSelect` and `$onPlay`
     * share the type (Recording) -> Unit, so swapping them would still compile.
     */
    override fun invoke() = recordingsLambda12(`$onSelect`, `$isLive`, `$page`, `$visibleRecs`, `$selected$delegate`, `$expanded$delegate`, `$recordingManager`, `$context`, `$pending$delegate`, `$onPlay`, `$scope`, `$reminderStore`, `$reminderPending$delegate`, `$channel`, `$dialogOpen$delegate`)
}
