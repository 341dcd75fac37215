/*
 * Renders the guide screen by passing a large bundle of shared Compose state into GuideChrome,
 * then an optional row of touch controls for moves, then the TV menu overlay. Every callback
 * handed to GuideChrome first checks categoryMoveBlocked, so while it is true, taps on categories,
 * channels, programmes, search, filters and back do nothing. Navigation works by copying nav.value
 * with a new pane, column, time slot or list index before handing off to helpers such as
 * playChannel, playProgramme or openCategoryFilters. The move controls and the menu read and write
 * the same MutableState holders, so a change made through one is seen by the others on the next
 * recomposition.
 */
package tv.q.player.ui.guide

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.epg.EpgUpdateState
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderSnapshot
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.Programme
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.ProgrammeReminderKey
import tv.q.player.player.RecordingFile
import tv.q.player.player.RecordingManager
import tv.q.player.player.RecordingStatus
import tv.q.player.player.ReminderStore
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.components.HubChip
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

/** Composes the full-screen guide content. */
internal class GuideScreenContent(
val vm: GuideViewModel,
val catRows: List<CatRow>,
val categoryMoveBlocked: Boolean,
val userLeftContent: MutableState<Boolean>,
val appliedGen: MutableState<Int>,
val deskUi: State<GuideDesk.Ui>,
val nav: MutableState<NavState>,
val onHome: () -> Unit,
val visible: List<Channel>,
val originMs: Long,
val slotCount: Int,
val catId: State<String>,
val scope: CoroutineScope,
val repo: QRepository,
val desk: GuideDesk,
val session: PlaybackSession,
val onPlay: (PlayArgs) -> Unit,
val onCatchup: (PlayArgs) -> Unit,
val reminderMarkers: Map<ProgrammeReminderKey, Boolean>,
val recordedByChannel: Map<String, List<RecordingFile>>,
val filtersActive: Boolean,
val cats: List<Category>,
val playlist: State<Playlist?>,
val profileId: State<String?>,
val categoryActions: CategoryLibraryActions,
val fingerScroll: Boolean,
val onManagePlaylist: (String) -> Unit,
val moveEnvironment: List<Any>,
val currentDeskGeneration: State<Int>,
val currentMoveEnvironment: State<List<Any>>,
val currentProviderIds: State<List<String>>,
val ctx: Context,
val currentCategoryLayout: State<NavLayout?>,
val currentCategoryRows: State<List<String>>,
val libraryScope: State<LibraryScope?>,
val currentChannelEnvironment: State<List<Any>>,
val currentLibraryScope: State<LibraryScope?>,
val currentChannelIds: State<List<String>>,
val currentChannelIdentity: State<List<String>>,
val focused: Channel?,
val activity: MainActivity,
val onReminders: () -> Unit,
val grid: State<Map<String, List<Programme>>>,
val recordings: RecordingManager,
val reminders: ReminderStore,
val recActive: State<RecordingStatus?>,
val categoryDraft: MutableState<ReorderDraft?>,
val channelMove: MutableState<GuideFavouriteChannelMove?>,
val playingId: MutableState<String?>,
val nowMs: MutableState<Long>,
val windowHours: State<Int>,
val epgStatus: State<String>,
val categorySelectionSuspended: MutableState<Boolean>,
val categoryFocusId: MutableState<String?>,
val filtersFocused: MutableState<Boolean>,
val onSearch: () -> Unit,
val playingCh: Channel?,
val nowById: State<Map<String, NowNext?>>,
val menuMode: MutableState<String?>,
val menuTitle: MutableState<String?>,
val menuIndex: MutableState<Int>,
val menu: MutableState<List<TvMenuItem>?>,
val menuCategoryId: MutableState<String?>,
val menuPlaylistId: MutableState<String?>,
val menuProfileId: MutableState<String?>,
val arrange: MutableState<Boolean>,
val categoryMoveBusy: MutableState<Boolean>,
val moveEnvironmentAtPickup: MutableState<List<Any>?>,
val categoryPickupGeneration: MutableState<Int?>,
val channelMoveToken: MutableState<Long?>,
val channelFocusId: MutableState<String?>,
val categorySnapshot: MutableState<ReorderSnapshot?>,
val categoryReturnNav: MutableState<NavState?>,
val categoryReturnFocusId: MutableState<String?>,
val guideReadbackBase: MutableState<LibraryScope?>,
val guideReadback: MutableState<LibraryScope?>,
val categoryCapturePending: MutableState<Boolean?>,
val categoryMoveToken: MutableState<Long?>,
val menuChannelId: MutableState<String?>,
val menuChannelEnvironment: MutableState<List<Any>?>,
val categoryOkCaptured: MutableState<Boolean?>,
val categoryOkDropAllowed: MutableState<Boolean?>,
val categoryBackCaptured: MutableState<Boolean?>,
val recMsg: State<String?>,
) {
// Content is a BoxScope extension, so callers place it inside a Box. The chrome, the move row and
// the menu are emitted in that order, so a later child draws over an earlier one. State values are
// read during composition, so a change to nav, grid, nowMs or the move state recomposes this
// function.
@Composable
    fun BoxScope.Content() {
                         // GuideChrome receives plain snapshots such as catId.value and nav.value
                         // rather than the State holders, so it only sees new values when Content
                         // recomposes.
                         GuideChrome(
                             catRows = catRows,
                             catId = catId.value,
                             nav = nav.value,
                             // Channel restored from the desk; only for a shared guide not opened from the hub.
                             deskChannelId = if (!vm.personal &&
                                 !deskUi.value.fromHub &&
                                 !deskUi.value.channelId.isNullOrBlank() &&
                                 GuideDesk.shouldApply(appliedGen.value, deskUi.value.generation)
                             ) deskUi.value.channelId else null,
                             onCategory = { id: String ->
                                 if (!categoryMoveBlocked) {
                                     // These three resets clear any suspended category selection,
                                     // pinned category focus and filter focus before the new
                                     // category takes over.
                                     categorySelectionSuspended.value = false
                                     categoryFocusId.value = null
                                     filtersFocused.value = false
                                     // This is handed the same desk state that the deskChannelId
                                     // condition above reads, and it runs before nav and the
                                     // category change.
                                     finishWatchingRestore(userLeftContent, deskUi, appliedGen)
                                     // If the id is not in catRows, indexOfFirst returns -1 and
                                     // coerceAtLeast(0) falls back to the first column; for
                                     // example, an unknown id lands on column 0 rather than an
                                     // invalid index.
                                     val categoryIndex = catRows.indexOfFirst { it.id == id }.coerceAtLeast(0)
                                     // The new nav keeps focus on the categories pane, sets the
                                     // time column to the slot for the current clock via
                                     // EpgMath.nowSlot, and puts the channel list back at its
                                     // first entry.
                                     nav.value = nav.value.copy(
                                         pane = NavPane.Categories,
                                         col = categoryIndex,
                                         rowIndex = EpgMath.nowSlot(nowMs.value),
                                         index = 0,
                                     )
                                     // The view model is told about the category only after nav
                                     // has been updated for it.
                                     vm.setCategory(id)
                                 }
                             },
                             onBack = { if (!categoryMoveBlocked) onHome() },
                             visible = visible,
                             grid = grid.value,
                             playingId = playingId.value,
                             originEpoch = originMs,
                             slotCount = slotCount,
                             nowTick = nowMs.value,
                             windowHours = windowHours.value,
                             setWindow = { hours: Int -> if (!categoryMoveBlocked) vm.setWindow(hours) },
                             searchRow = {
                                 HubChip(
                                     label = "Search",
                                     selected = nav.value.pane == NavPane.Search,
                                     onClick = { if (!categoryMoveBlocked) onSearch() },
                                 )
                             },
                             detailRow = {
                                 GuideDetailPane(
                                     session, playingCh, categoryMoveBlocked, vm, visible, catId, scope, repo, desk,
                                     onPlay, nav, onSearch, userLeftContent, appliedGen, deskUi, catRows, focused,
                                     grid, originMs, onCatchup, filtersActive, nowById, playingId, nowMs,
                                 )
                             },
                             onPlayChannel = { ch: Channel ->
                                 if (!categoryMoveBlocked) {
                                     // Nav moves to the content pane on the tapped channel's row;
                                     // a channel missing from visible maps to row 0 through
                                     // coerceAtLeast.
                                     nav.value = nav.value.copy(
                                         pane = NavPane.Content,
                                         index = visible.indexOfFirst { it.id == ch.id }.coerceAtLeast(0),
                                     )
                                     // Nav is updated before playback is requested, so the focused
                                     // row already matches the channel being played.
                                     playChannel(
                                         categoryMoveBlocked, vm, visible, scope, catId, repo, desk, session, onPlay,
                                         playingId, ch, false,
                                     )
                                 }
                             },
                             onPlayProgramme = { ch: Channel, p: Programme ->
                                 if (!categoryMoveBlocked) {
                                     // Guide slots are 30 minutes wide.
                                     val selectedSlot = (((p.startMs - originMs) / 1_800_000L).toInt())
                                         .coerceIn(0, (slotCount - 1).coerceAtLeast(0))
                                     // The slot index uses integer division: a programme starting
                                     // 75 minutes after originMs gives 4_500_000 / 1_800_000 = 2.
                                     // A start before origin gives a negative value, which is
                                     // clamped to 0. The upper bound is slotCount - 1, floored at
                                     // 0, because coerceIn(0, -1) would throw when slotCount is 0.
                                     // For example, with 48 slots the index never exceeds 47.
                                     nav.value = nav.value.copy(
                                         pane = NavPane.Content,
                                         rowIndex = selectedSlot,
                                         index = visible.indexOfFirst { it.id == ch.id }.coerceAtLeast(0),
                                     )
                                     // playProgramme receives both onCatchup and onPlay along with
                                     // the programme, and the choice between them is made inside
                                     // it.
                                     playProgramme(
                                         categoryMoveBlocked, onCatchup, playingId, vm, visible, scope, catId, repo,
                                         desk, session, onPlay, ch, p,
                                     )
                                 }
                             },
                             onHome = { if (!categoryMoveBlocked) onHome() },
                             updatingEpg = EpgUpdateState.isUpdating(epgStatus.value),
                             reminderMarkers = reminderMarkers,
                             activeRecording = recActive.value,
                             playlistId = playlist.value?.id ?: "",
                             recordedByChannel = recordedByChannel,
                             filtersActive = filtersActive,
                             onFilters = {
                                 if (!categoryMoveBlocked) {
                                     // The menu state holders passed here are the same ones the
                                     // TvMenuOverlay branch below reads, so any menu set through
                                     // them appears on the next recomposition.
                                     openCategoryFilters(
                                         vm, categoryMoveBlocked, catRows, cats, menuMode, menuTitle, menuIndex, menu,
                                         userLeftContent, deskUi, appliedGen, nav, playlist, menuCategoryId,
                                         menuPlaylistId, profileId, menuProfileId, arrange, categoryActions,
                                     )
                                 }
                             },
                             pickedCategoryId = categoryDraft.value?.pickedId,
                             pickedChannelId = channelMove.value?.draft?.pickedId,
                             dropSlot = { delta: Int ->
                                 if (!categoryMoveBlocked && menu.value == null) {
                                     // Slot stepping is also ignored while a menu is open, so keys
                                     // meant for the overlay do not move the grid. For example,
                                     // rowIndex 5 with delta -1 becomes 4, while rowIndex 0 with
                                     // delta -1 stays at 0.
                                     filtersFocused.value = false
                                     nav.value = nav.value.copy(
                                         pane = NavPane.Content,
                                         rowIndex = (nav.value.rowIndex + delta).coerceIn(0, (slotCount - 1).coerceAtLeast(0)),
                                     )
                                 }
                             },
                         )

        // Touch controls for an active channel or category move.
        if (fingerScroll && (channelMove.value != null || categoryDraft.value != null)) {
            // The touch row appears only in finger-scroll mode and only while a channel move or a
            // category draft exists. In every button below, a channel move takes precedence over a
            // category draft.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The row scrolls horizontally, so the four chips stay reachable on narrow
                // screens.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // shift is a local helper that all the move chips share. It reads every State
                    // at call time rather than at composition.
                    fun shift(delta: Int) {
                        // A channel move is checked first, so a category draft is only shifted
                        // when no channel move is active.
                        val move = channelMove.value
                        if (move != null) {
                            // The shift is ignored while the channel move is busy, or when the
                            // channel environment recorded in the move no longer equals the
                            // current one.
                            if (!move.busy && move.environment == currentChannelEnvironment.value) {
                                // draft.move returns a new draft that is stored by copying the
                                // move, so the state holder gets a new value and Compose observes
                                // the change.
                                channelMove.value = move.copy(draft = move.draft.move(delta))
                            }
                        } else if (!categoryMoveBusy.value &&
                            !categoryMoveEnvironmentChanged(
                                moveEnvironmentAtPickup, currentMoveEnvironment, categoryPickupGeneration, currentDeskGeneration,
                            )
                        ) {
                            // A category draft is shifted only when no category move is busy and
                            // the environment and desk generation recorded at pickup still match.
                            // The safe call leaves a null draft as null.
                            categoryDraft.value = categoryDraft.value?.move(delta)
                        }
                    }

                    // The remember keys are the State holder objects, not their values. The click
                    // lambda is therefore rebuilt only if a holder itself is replaced, while shift
                    // still sees current values because it reads .value when clicked.
                    HubChip(
                        label = "Move up",
                        selected = false,
                        onClick = remember(currentChannelEnvironment, currentMoveEnvironment, currentDeskGeneration) {
                            { shift(-1) }
                        },
                    )
                    // This mirrors Move up with delta +1, moving the picked item one place down.
                    HubChip(
                        label = "Move down",
                        selected = false,
                        onClick = remember(currentChannelEnvironment, currentMoveEnvironment, currentDeskGeneration) {
                            { shift(1) }
                        },
                    )
                    // Save commits whichever move is active, and its remember keys cover every
                    // holder the two drop paths read.
                    HubChip(
                        label = "Save move",
                        selected = false,
                        onClick = remember(currentChannelEnvironment, currentChannelIds, nav, currentCategoryLayout, currentChannelIdentity, scope, repo, currentLibraryScope, ctx, currentMoveEnvironment, currentDeskGeneration, currentCategoryRows) {
                            {
                                // With a channel move present, only dropChannel runs, and the
                                // category draft is left untouched.
                                if (channelMove.value != null) {
                                    dropChannel(
                                        scope, channelMove, currentChannelEnvironment, currentChannelIds,
                                        channelMoveToken, channelFocusId, currentCategoryLayout, nav,
                                        currentChannelIdentity, repo, ctx, currentLibraryScope,
                                    )
                                } else {
                                    // dropCategory gets the pickup snapshot, the environment and
                                    // generation recorded at pickup, and the return nav and focus.
                                    // It can use them to compare against the current state and to
                                    // restore focus after the drop.
                                    dropCategory(scope, categoryMoveBusy, categoryDraft, categorySnapshot, moveEnvironmentAtPickup, currentMoveEnvironment, categoryPickupGeneration, currentDeskGeneration, categoryReturnNav, nav, currentCategoryLayout, categoryFocusId, categorySelectionSuspended, currentCategoryRows, categoryReturnFocusId, repo, ctx, currentLibraryScope, guideReadbackBase, guideReadback)
                                }
                            }
                        },
                    )
                    // Cancel follows the same precedence as Save: it ends the channel move if one
                    // exists and otherwise cancels the category move.
                    HubChip(
                        label = "Cancel move",
                        selected = false,
                        onClick = remember(currentChannelEnvironment, currentChannelIds, nav, currentCategoryLayout, currentChannelIdentity, currentMoveEnvironment, currentDeskGeneration, currentCategoryRows) {
                            {
                                if (channelMove.value != null) {
                                    // finishChannelMove is passed true as its final argument here,
                                    // and Cancel is the only place in this code that calls it.
                                    finishChannelMove(channelMove, currentChannelEnvironment, currentChannelIds, channelMoveToken, channelFocusId, currentCategoryLayout, nav, currentChannelIdentity, true)
                                } else {
                                    // cancelCategoryMove also receives the capture-pending flag
                                    // and the move token. Those are then available for clearing
                                    // along with the draft, snapshot and return focus.
                                    cancelCategoryMove(categoryCapturePending, categoryMoveToken, categoryMoveBusy, moveEnvironmentAtPickup, currentMoveEnvironment, categoryPickupGeneration, currentDeskGeneration, categoryDraft, categoryReturnNav, categorySnapshot, nav, currentCategoryLayout, categoryFocusId, categorySelectionSuspended, currentCategoryRows, categoryReturnFocusId)
                                }
                            }
                        },
                    )
                }
            }
        }

        // menu.value is copied into a local because a MutableState property cannot be smart-cast
        // to non-null, whereas the local can be passed directly as items.
        val openMenu = menu.value
        if (openMenu != null) {
            // The overlay's chosen item reaches applyMenu as its last argument, it. onClose clears
            // both menu and arrange, so arrange mode never outlives the menu, and message shows
            // the current recording message when there is one.
            TvMenuOverlay(
                title = menuTitle.value,
                items = openMenu,
                index = menuIndex.value,
                onItem = {
                    applyMenu(
                        categoryMoveBlocked, vm, onHome, categoryActions, onManagePlaylist, scope, cats, focused,
                        session, activity, onReminders, originMs, recordings, ctx, menuMode, menu, arrange,
                        menuPlaylistId, menuCategoryId, catRows, moveEnvironment, menuProfileId, playlist, profileId,
                        deskUi, categoryMoveToken, nav, categoryReturnNav, categoryReturnFocusId,
                        categoryPickupGeneration, moveEnvironmentAtPickup, categorySelectionSuspended,
                        categoryMoveBusy, categoryCapturePending, repo, currentDeskGeneration, currentMoveEnvironment,
                        currentProviderIds, categorySnapshot, categoryDraft, categoryFocusId, filtersFocused,
                        currentCategoryLayout, currentCategoryRows, libraryScope, userLeftContent, menuChannelId,
                        menuChannelEnvironment, currentChannelEnvironment, currentLibraryScope, currentChannelIds,
                        catId, channelMoveToken, channelMove, channelFocusId, categoryOkCaptured,
                        categoryOkDropAllowed, categoryBackCaptured, appliedGen, currentChannelIdentity, visible,
                        desk, onPlay, playingId, menuTitle, menuIndex, grid, reminders, recActive, it,
                    )
                },
                onClose = { menu.value = null; arrange.value = false },
                message = recMsg.value,
            )
        }
    }
}
