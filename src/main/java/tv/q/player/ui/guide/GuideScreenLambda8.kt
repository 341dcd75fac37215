/*
 * Captures the whole guide screen's context as one no-argument function object. It holds the view
 * model, the activity and Context, the repository, the playback session, and the optional
 * recording manager, reminder store and desk. It also holds callbacks for playing, selecting,
 * retrying, dismissing and confirming, and dozens of State and MutableState holders covering
 * selection, dialogs, filters, timeline layout and pending recordings or reminders. Invoking it
 * hands everything to guideScreenLambda8 in a single call. State holders are shared, so the
 * handler's writes reach every composable reading them. Plain fields such as blocked, showAll,
 * timeMillis, items, rows, favorites and hiddenIds are fixed at construction. The nullable
 * recorder, store, desk, actions, channel and reminderChannel may arrive as null.
 */
package tv.q.player.ui.guide

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import tv.q.player.MainActivity
import tv.q.player.data.model.Channel
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.ReminderStore
import tv.q.player.ui.home.CategoryLibraryActions

// Guide screen callback that carries its captured state into the screen's handler.
class GuideScreenLambda8(
    val viewModel: GuideViewModel,
    val blocked: Boolean,
    val editing: MutableState<Boolean>,
    val selection: MutableState<String?>,
    val visible: MutableState<Boolean>,
    val scope: CoroutineScope,
    val pageState: State<GuideShellState>,
    val listState: State<GuideListState>,
    val focused: MutableState<Channel?>,
    val expanded: MutableState<Boolean>,
    val loading: State<Boolean>,
    val message: MutableState<String?>,
    val query: State<String?>,
    val repository: QRepository,
    val context: Context,
    val groups: State<List<GuideGroup>>,
    val pendingRecord: MutableState<PendingRecording?>,
    val pendingRemind: MutableState<ReminderDraft?>,
    val showPicker: MutableState<Boolean>,
    val showSheet: MutableState<Boolean>,
    val programs: State<List<EpgProgram?>>,
    val dialogOpen: MutableState<Boolean>,
    val current: State<Channel?>,
    val hidden: MutableState<Boolean>,
    val filter: MutableState<QCategoryFilter>,
    val sortOrder: MutableState<Int>,
    val range: State<IntRange?>,
    val anchor: MutableState<Int>,
    val cursor: MutableState<Int>,
    val offset: MutableState<Float>,
    val selectedDay: MutableState<Int>,
    val tab: MutableState<Int>,
    val showAll: Boolean,
    val onDismiss: () -> Unit,
    val actions: CategoryLibraryActions?,
    val onSelect: (List<GuideRow>) -> Unit,
    val items: List<GuideGroup>,
    val channel: Channel?,
    val session: PlaybackSession,
    val activity: MainActivity,
    val onRetry: () -> Unit,
    val timeMillis: Long,
    val recorder: RecordingManager?,
    val toast: MutableState<String?>,
    val confirm: MutableState<PendingRecording?>,
    val pin: MutableState<ReminderDraft?>,
    val draft: MutableState<Boolean>,
    val favorites: List<Channel>,
    val hiddenIds: List<String>,
    val lastChange: MutableState<GuideRequest?>,
    val visibleRows: State<List<GuideRow?>>,
    val rowCount: State<Int>,
    val gridState: State<GuideTimelineLayout?>,
    val rowHeight: MutableState<Float?>,
    val scrollTarget: MutableState<TimelineJumpTarget?>,
    val stateA: State<Set<String?>?>,
    val stateB: MutableState<String>,
    val stateC: State<GuideTimelineMode?>,
    val stateD: MutableState<String?>,
    val stateE: MutableState<Boolean>,
    val stateF: MutableState<Boolean>,
    val stateG: State<Set<String?>?>,
    val stateH: MutableState<String?>,
    val stateI: MutableState<Int?>,
    val rows: List<GuideRow?>,
    val desk: GuideDesk?,
    val onPlay: (Channel) -> Unit,
    val stateJ: MutableState<Channel?>,
    val stateK: MutableState<EpgProgramDetail?>,
    val stateL: State<Set<String?>>,
    val store: ReminderStore?,
    val stateM: State<Set<String?>>,
    val onReminder: () -> Unit,
    val reminderChannel: Channel?,
    val stateN: MutableState<EpgProgram?>,
    val onConfirm: (PendingRecording?) -> Unit,
) : () -> Unit {

    // All seventy-six values pass by position in declaration order. Many share a type, for example
    // pendingRecord and confirm, showPicker and showSheet, or stateA and stateG. Reordering either
    // side still compiles but changes which holder the handler uses, so add or remove a field at
    // the same position in both places.
    override fun invoke() = guideScreenLambda8(viewModel, blocked, editing, selection, visible, scope, pageState, listState, focused, expanded, loading, message, query, repository, context, groups, pendingRecord, pendingRemind, showPicker, showSheet, programs, dialogOpen, current, hidden, filter, sortOrder, range, anchor, cursor, offset, selectedDay, tab, showAll, onDismiss, actions, onSelect, items, channel, session, activity, onRetry, timeMillis, recorder, toast, confirm, pin, draft, favorites, hiddenIds, lastChange, visibleRows, rowCount, gridState, rowHeight, scrollTarget, stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH, stateI, rows, desk, onPlay, stateJ, stateK, stateL, store, stateM, onReminder, reminderChannel, stateN, onConfirm)
}
