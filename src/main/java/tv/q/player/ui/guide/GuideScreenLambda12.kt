/*
 * Bundles one guide row's context with the shared screen state as a () -> Unit: a channel, its
 * program list and row list, plus the playback session, repository, coroutine scope, view model,
 * play and select callbacks and many State and MutableState holders. Invoking it forwards all of
 * them to guideScreenLambda12, so this one object carries everything that handler reads or writes.
 * Plain values such as blocked, channel, programs and list are fixed when the object is built, and
 * a fresh instance is needed to pass new ones. The state holders stay live and always show current
 * values.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import tv.q.player.data.model.Channel
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession

// Guide screen callback that carries its captured state into the screen's handler.
class GuideScreenLambda12(
    val blocked: Boolean,
    val stateA: MutableState<String?>,
    val stateB: MutableState<PendingRecording?>,
    val stateC: State<Boolean>,
    val stateD: State<Channel?>,
    val stateE: MutableState<Channel?>,
    val stateF: MutableState<String?>,
    val stateG: State<EpgLoadState>,
    val stateH: MutableState<Int>,
    val stateI: State<Channel?>,
    val stateJ: MutableState<Boolean>,
    val stateK: MutableState<Float>,
    val stateL: MutableState<Float>,
    val stateM: MutableState<CatchupState>,
    val stateN: State<Set<String>>,
    val stateO: MutableState<Float>,
    val stateP: State<Boolean>,
    val stateQ: MutableState<Boolean>,
    val stateR: MutableState<PendingRecording?>,
    val stateS: MutableState<ReminderDraft?>,
    val stateT: MutableState<Boolean>,
    val stateU: MutableState<Boolean>,
    val stateV: State<Set<String>>,
    val stateW: MutableState<Boolean>,
    val viewModel: GuideViewModel,
    val onPlay: (Channel) -> Unit,
    val scope: CoroutineScope,
    val session: PlaybackSession,
    val list: List<GuideRow>,
    val channel: Channel,
    val programs: List<EpgProgram?>,
    val stateX: MutableState<Set<String>>,
    val repository: QRepository,
    val stateY: State<Set<String>>,
    val stateZ: State<Set<String>>,
    val stateAa: State<SearchEpgProgram?>,
    val stateAb: State<Boolean>,
    val desk: GuideDesk?,
    val onSelect: (List<GuideRow>) -> Unit,
    val stateAc: MutableState<Int>,
) : () -> Unit {

    // Forwarding is positional, and many fields share a type, such as stateB and stateR or stateT
    // and stateU. The order here must match the handler's parameter order exactly.
    override fun invoke() = guideScreenLambda12(blocked, stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH, stateI, stateJ, stateK, stateL, stateM, stateN, stateO, stateP, stateQ, stateR, stateS, stateT, stateU, stateV, stateW, viewModel, onPlay, scope, session, list, channel, programs, stateX, repository, stateY, stateZ, stateAa, stateAb, desk, onSelect, stateAc)
}
