/*
 * Packages thirty-four captured values into one no-argument function object so they can be passed
 * on as a plain () -> Unit: the blocked flag, the group list, the navigation layout, the view
 * model, the close callback and many State and MutableState holders. Calling it runs
 * guideScreenLambda10 with exactly these values. The MutableState fields are shared holders, so a
 * write made by the handler reaches every reader of the same holder. The blocked flag and the
 * items list stay as they were when this object was built.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.NavLayout

// Guide screen callback that carries its captured state into the screen's handler.
class GuideScreenLambda10(
    val blocked: Boolean,
    val items: List<GuideGroup>,
    val layout: NavLayout,
    val viewModel: GuideViewModel,
    val onClose: () -> Unit,
    val expandedA: MutableState<Boolean>,
    val expandedB: MutableState<Boolean>,
    val stateC: State<GuideGroup?>,
    val stateD: State<QUiState>,
    val stateE: MutableState<Float>,
    val stateF: MutableState<Int>,
    val stateG: State<String?>,
    val stateH: MutableState<Set<String>>,
    val stateI: State<String>,
    val stateJ: MutableState<QCategoryFilter>,
    val stateK: MutableState<Int>,
    val stateL: MutableState<Float>,
    val stateM: MutableState<Float>,
    val stateN: State<Set<String>>,
    val stateO: MutableState<Int>,
    val stateP: State<List<Channel>>,
    val stateQ: MutableState<String?>,
    val stateR: MutableState<PendingRecording?>,
    val stateS: MutableState<ReminderDraft?>,
    val stateT: MutableState<Boolean>,
    val stateU: MutableState<Boolean>,
    val stateV: State<Set<String>>,
    val stateW: MutableState<String?>,
    val stateX: MutableState<String?>,
    val stateY: MutableState<Boolean>,
    val stateZ: MutableState<Boolean>,
    val stateAa: MutableState<ListScrollTarget?>,
    val stateAb: State<CatchupSelection?>,
    val stateAc: MutableState<Long>,
) : () -> Unit {

    /**
     * Arguments pass by position in constructor order. Some fields share a type, such as expandedA
     * and expandedB, or stateE, stateL and stateM. Swapping them here or in the handler's
     * parameters still compiles but gives the handler the wrong holders.
     */
    override fun invoke() = guideScreenLambda10(blocked, items, layout, viewModel, onClose, expandedA, expandedB, stateC, stateD, stateE, stateF, stateG, stateH, stateI, stateJ, stateK, stateL, stateM, stateN, stateO, stateP, stateQ, stateR, stateS, stateT, stateU, stateV, stateW, stateX, stateY, stateZ, stateAa, stateAb, stateAc)
}
