/*
 * Builds the TV guide screen: a plain function tiles each channel's programmes into cells across a
 * three-hour window, and composables lay out the header, category column, programme detail and
 * scrolling channel grid. GuideChrome derives that window from the focused slot in NavState and
 * originMs. It also picks the focused channel and programme for the detail pane and hands
 * everything to GuideScaffold's slots. EpgGridBody turns each channel into a row of weighted cells
 * from layoutRow and draws a now-line over them. Both lazy lists are positioned by focus-driven
 * effects unless listsFollowFinger is set; then user scrolling takes over and horizontal drags
 * shift the grid by whole slots.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.model.isFuture
import tv.q.player.data.model.isNow
import tv.q.player.player.ProgrammeReminderKey
import tv.q.player.player.RecordingFile
import tv.q.player.player.RecordingMarker
import tv.q.player.player.RecordingStatus
import tv.q.player.ui.browse.BrowseHeader
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.GuideScaffold
import tv.q.player.ui.clock.QClock
import tv.q.player.ui.components.ChannelLogo
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.FocusViewport
import tv.q.player.ui.nav.ListCenterLock
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/**
 * Width of the channel column in each grid row, of the clock in the time-axis header, and the
 * inset of the now-line; the drag maths also subtracts it to find the programme area.
 */
private val ChannelColWidth = 256.dp
/**
 * Fixed height of every channel row in the grid.
 */
private val GridRowHeight = 48.dp
/** Gap around the logo in the channel column. */
private val ListIconGap = 6.dp

/**
 * Splits one channel's programmes into cells covering [viewStart, viewEnd): programmes are
 * clipped to the window, overlaps are trimmed to the previous cell's end, and gaps become
 * empty cells.
 */
fun layoutRow(programmes: List<Programme>, viewStart: Long, viewEnd: Long): List<EpgCell> {
  // Keeps only programmes that overlap the window at all, ordered by start, so the loop below can
  // walk left to right with one cursor.
  val visible =
      programmes.filter { it.startMs < viewEnd && it.endMs > viewStart }.sortedBy { it.startMs }
  val cells = ArrayList<EpgCell>()
  // Everything left of cursor is already covered by a cell; cells never overlap and always stay
  // contiguous from viewStart.
  var cursor = viewStart
  for (p in visible) {
    // Clip the programme to the window, e.g. a programme from 9:00 to 10:00 in a window starting
    // at 9:30 gives a cell from 9:30.
    var start = maxOf(p.startMs, viewStart)
    val end = minOf(p.endMs, viewEnd)
    // A programme ending at or before the cursor lies wholly inside an earlier cell and is
    // dropped.
    if (end > cursor) {
      // Overlap with the previous cell: keep the earlier programme whole and start this one where
      // it ended.
      if (start < cursor) start = cursor
      if (start < end) {
        // A hole before this programme becomes an Empty cell, so every cell has a positive width
        // and the cells tile the window.
        if (start > cursor) cells.add(EpgCell.Empty(cursor, start))
        // The cell keeps the original programme but carries the clipped bounds, which the grid
        // uses for width and selection.
        cells.add(EpgCell.Prog(p, start, end))
        cursor = end
      }
    }
  }
  // Trailing gap. Worked example with window [0,100) and programmes [10,30), [25,50), [60,120):
  // Empty(0,10), Prog(10,30), Prog(30,50) after trimming, Empty(50,60), Prog(60,100) after
  // clipping; no trailing Empty is needed. With no programmes the result is one Empty covering the
  // whole window.
  if (cursor < viewEnd) cells.add(EpgCell.Empty(cursor, viewEnd))
  return cells
}

/**
 * Guide screen chrome: header, category column, programme detail, video pane and the
 * channel/programme grid with its time axis.
 */
@Composable
fun GuideChrome(
    categories: List<CatRow>,
    selectedCategoryId: String,
    nav: NavState,
    settleChannelId: String? = null,
    onSelectCategory: (String) -> Unit,
    onHome: () -> Unit,
    /** The channel list shown in the grid. */
    channels: List<Channel>,
    programmesByChannel: Map<String, List<Programme>>,
    /** Id of the channel currently on screen, or null. */
    playingId: String?,
    originMs: Long,
    slotCount: Int,
    nowMs: Long,
    /** The future range in hours: 24 / 120 / 168. */
    windowHours: Int,
    onWindowHours: (Int) -> Unit,
    find: @Composable () -> Unit,
    /** The live-video pane. */
    mini: @Composable () -> Unit,
    onPlayChannel: (Channel) -> Unit,
    onClickProgramme: (Channel, Programme) -> Unit,
    modifier: Modifier = Modifier,
    /** Replaces onHome for the header's Home button when set. */
    onHomeHeader: (() -> Unit)? = null,
    epgUpdating: Boolean = false,
    /** Reminder markers per programme. */
    reminderMarkers: Map<ProgrammeReminderKey, Boolean> = emptyMap(),
    /** The active recording, if any. */
    recordingActive: RecordingStatus? = null,
    recordingSourceId: String = "",
    /** Finished recordings per channel. */
    recordedByChannel: Map<String, List<RecordingFile>> = emptyMap(),
    filtersFocused: Boolean = false,
    onOpenFilters: () -> Unit = {},
    /** Ids of the category/channel being moved, if any. */
    movingCategoryId: String? = null,
    movingChannelId: String? = null,
    shiftSlots: (Int) -> Unit = {},
) {
  val q = LocalQ.current
  // Drag gestures shift the grid only when lists follow the finger.
  val fingerEpg = listsFollowFinger()
  // The drag detector below is keyed only on slotCount, so it reads shiftSlots through this holder
  // to call the newest lambda without restarting the gesture.
  val latestShiftSlots = rememberUpdatedState(shiftSlots)
  // The focused slot index, clamped into the slot range; with slotCount of zero the range
  // collapses to 0..0.
  val programmeRow = nav.rowIndex.coerceIn(0, (slotCount - 1).coerceAtLeast(0))
  // The visible window starts at the slot EpgMath.viewportStart picks for the focused slot. It
  // spans six half-hour slots, 10,800,000 ms, which the axis, grid weights and now-line all
  // assume.
  val viewportStart = EpgMath.viewportStart(programmeRow, slotCount)
  val viewportStartMs = EpgMath.slotStart(originMs, viewportStart)
  // Six half-hour slots.
  val viewportEndMs = viewportStartMs + 6 * 30 * 60_000L
  // The focused channel, or null when the item index is outside the list, in which case the detail
  // pane gets no channel or programme.
  val epgChannel = channels.getOrNull(nav.itemIndex)
  val epgProgrammes = epgChannel?.let { programmesByChannel[it.id] }.orEmpty()
  // The programme airing at the start of the focused slot, as found by EpgMath.programmeAt.
  val epgProgramme =
      epgChannel?.let { EpgMath.programmeAt(epgProgrammes, EpgMath.slotStart(originMs, programmeRow)) }
  // Listings focus reuses nav.rowIndex as the selected window option. Otherwise the option comes
  // from windowHours: 120 maps to index 1, and an unlisted value gives -1, clamped to 0.
  GuideScaffold(
      video = mini,
      detail = {
        ProgrammeDetail(
            epgChannel,
            epgProgramme,
            windowHours,
            nav.pane == NavPane.Listings,
            onWindowHours,
            selectedWindow = if (nav.pane == NavPane.Listings) nav.rowIndex else
                listOf(24, 120, 168).indexOf(windowHours).coerceAtLeast(0),
        )
      },
      categories = {
        GuideCategoryColumn(
            categories = categories,
            selectedCategoryId = selectedCategoryId,
            nav = nav,
            onSelectCategory = onSelectCategory,
            onHome = onHome,
            modifier = Modifier.fillMaxSize(),
            filtersFocused = filtersFocused,
            onOpenFilters = onOpenFilters,
            movingCategoryId = movingCategoryId,
        )
      },
      channels = {
        Column(Modifier.fillMaxSize().padding(end = 4.dp)) {
          // During a channel move this shows the move instructions. Otherwise it shows the
          // selected category's name upper-cased, or "ALL" when no category matches the id.
          Text(
              if (movingChannelId != null) "MOVE · ↑/↓ · OK TO SAVE · BACK TO CANCEL"
              else (categories.firstOrNull { it.id == selectedCategoryId }?.name ?: "All").uppercase(),
              color = q.ice,
              fontFamily = outfit,
              fontSize = 11.sp,
              letterSpacing = 1.8.sp,
              modifier = Modifier.padding(start = 8.dp, bottom = 4.dp))
          // Time-axis header: the clock takes the channel-column width, the six time
          // labels share the rest above the grid.
          Row(
              Modifier.fillMaxWidth().padding(bottom = 4.dp),
              verticalAlignment = Alignment.CenterVertically) {
                // Same width as the channel column so the six time labels start roughly over the
                // programme area.
                Text(
                    QClock.nowHm(nowMs),
                    color = q.ice,
                    fontFamily = outfit,
                    fontSize = 13.sp,
                    letterSpacing = 0.8.sp,
                    modifier = Modifier.width(ChannelColWidth).padding(start = 8.dp))
                TimeAxis(startMs = viewportStartMs, modifier = Modifier.weight(1f))
              }
          // Drag-to-shift is attached only in finger mode and never while a category or channel is
          // being moved, so a move is not disturbed by accidental horizontal swipes.
          val epgDrag =
              if (fingerEpg && movingCategoryId == null && movingChannelId == null) {
                // Keyed on slotCount, so the detector and its accumulated distance restart when
                // the slot count changes.
                Modifier.pointerInput(slotCount) {
                  // Horizontal drags shift the grid by whole slots.
                  var dragged = 0f
                  detectHorizontalDragGestures(onDragStart = { dragged = 0f }) { change, amount ->
                    change.consume()
                    // Distance accumulates across events and only whole slots are consumed; the
                    // remainder carries to the next event.
                    dragged += amount
                    // One slot is a sixth of the area right of the channel column. At 1256 px wide
                    // with a 256 px column, a slot is about 166.7 px, so a 400 px drag shifts two
                    // slots and keeps about 66.7 px.
                    val slotPx = (size.width - ChannelColWidth.toPx()) / 6f
                    // Guards against a zero or negative programme width, where the while loops
                    // would never end.
                    if (slotPx > 0f) {
                      while (dragged >= slotPx) {
                        dragged -= slotPx
                        // Dragging right moves the grid back in time by one slot per slot width
                        // covered.
                        latestShiftSlots.value(-1)
                      }
                      while (dragged <= -slotPx) {
                        dragged += slotPx
                        // Dragging left moves the grid forward in time.
                        latestShiftSlots.value(1)
                      }
                    }
                  }
                }
              } else Modifier
          // The box takes the height left under the titles and carries the drag modifier, so its
          // size includes the channel column that the slot maths subtracts.
          Box(Modifier.weight(1f).fillMaxWidth().then(epgDrag)) {
            EpgGridBody(
                selectedCategoryId = selectedCategoryId,
                channels = channels,
                programmesByChannel = programmesByChannel,
                playingId = playingId,
                nav = nav,
                settleChannelId = settleChannelId,
                viewStartMs = viewportStartMs,
                viewEndMs = viewportEndMs,
                originMs = originMs,
                nowMs = nowMs,
                onPlayChannel = onPlayChannel,
                onClickProgramme = onClickProgramme,
                reminderMarkers = reminderMarkers,
                recordingActive = recordingActive,
                recordingSourceId = recordingSourceId,
                recordedByChannel = recordedByChannel,
            )
          }
        }
      },
      modifier = modifier,
      categoryWidth = 188.dp,
      footer = {
        BrowseHeader("Home", onHomeHeader ?: onHome, find, epgUpdating) {
          // The footer's Home button uses onHomeHeader when given, otherwise onHome.
          ChromeHeaderContent(
              epgChannel,
              movingChannelId = movingChannelId,
              q = q)
        }
      })
}

/**
 * Scrollable list of categories with a filters button in its heading. Each row shows its selected,
 * focused or moving state. Outside finger mode, a launched effect keeps the focused category in
 * view by applying the Move that FocusViewport.follow returns: a pixel scroll, a jump to the item,
 * or nothing.
 */
@Composable
private fun GuideCategoryColumn(
    categories: List<CatRow>,
    selectedCategoryId: String?,
    nav: NavState,
    onSelectCategory: (String) -> Unit,
    onHome: () -> Unit,
    modifier: Modifier = Modifier,
    filtersFocused: Boolean = false,
    onOpenFilters: () -> Unit = {},
    movingCategoryId: String? = null,
) {
  val q = LocalQ.current
  val catState = rememberLazyListState()
  // Keep the focused category in view unless a finger drives the column; FocusViewport
  // decides whether to nudge by pixels, jump to the item, or leave it alone.
  val fingerCat = listsFollowFinger()
  // Reruns whenever finger mode, the focused category or the number of categories changes.
  LaunchedEffect(fingerCat, nav.categoryIndex, categories.size) {
    if (fingerCat) return@LaunchedEffect
    val idx = nav.categoryIndex
    // A focus index outside the list, such as on an empty list, leaves the scroll position
    // untouched.
    if (idx !in categories.indices) return@LaunchedEffect
    // Null offset tells FocusViewport the item is not laid out at all, and its size is passed as
    // 0.
    val vis = catState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == idx }
    when (val m =
        FocusViewport.follow(
            idx,
            categories.size,
            vis?.offset,
            vis?.size ?: 0,
            catState.layoutInfo.viewportStartOffset,
            catState.layoutInfo.viewportEndOffset)) {
  FocusViewport.Move.None -> Unit
  is FocusViewport.Move.By -> catState.scrollBy(m.pixels.toFloat())
  is FocusViewport.Move.To -> catState.scrollToItem(idx)
  }
  }

  Column(modifier.padding(start = 8.dp, top = 2.dp, end = 2.dp)) {
    Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(
          "CATEGORIES", color = q.muted, fontFamily = outfit, fontSize = 11.sp,
          letterSpacing = 2.sp, modifier = Modifier.padding(start = 8.dp).weight(1f))
      // Laid out as 40×24 dp but drawn as a 40 dp square centred over that slot, so the tap target
      // is larger than the 24 dp heading row.
      Box(
          Modifier
              .width(40.dp)
              .height(24.dp)
              .wrapContentSize(unbounded = true)
              .size(40.dp)
              .semantics {
                contentDescription = "Filters"
                role = Role.Button
                selected = filtersFocused
              }
              .navClickable(onClick = onOpenFilters),
          contentAlignment = Alignment.Center) {
            // Draws three horizontal lines at 22%, 50% and 78% of the icon height, with a knob at
            // 32% of the width on the outer lines and 68% on the middle one.
            Canvas(Modifier.size(18.dp)) {
              val tint = if (filtersFocused) q.ice else q.muted
              val stroke = 1.6f.dp.toPx()
              repeat(3) { row ->
                val y = size.height * (0.22f + row * 0.28f)
                drawLine(tint, Offset(0f, y), Offset(size.width, y), stroke)
                val knob = if (row == 1) 0.68f else 0.32f
                drawCircle(tint, 2.5f.dp.toPx(), Offset(size.width * knob, y))
              }
            }
            // When focused, an 18 dp underline sits 11 dp below the icon's centre.
            if (filtersFocused) {
              Box(
                  Modifier
                      .align(Alignment.Center)
                      .offset(y = 11.dp)
                      .width(18.dp)
                      .height(1.dp)
                      .background(q.ice))
            }
          }
    }
    // Hint shown only while a category is being moved.
    if (movingCategoryId != null) {
      Text(
          "OK to drop · Back to cancel",
          color = q.muted,
          fontFamily = outfit,
          fontSize = 10.sp,
          modifier = Modifier.padding(start = 8.dp, bottom = 2.dp))
    }
    val fingerCategory = listsFollowFinger()
    // Touch scrolling is enabled only in finger mode; otherwise the list moves only through the
    // launched effect above.
    LazyColumn(Modifier.fillMaxSize(), state = catState, userScrollEnabled = fingerCategory) {
          itemsIndexed(categories, key = { _, c -> c.id }) { i, cat ->
            key(cat.id) {
              val selected = cat.id == selectedCategoryId
              // Category focus is cleared while the filters button holds focus, so only one of
              // them shows as focused.
              val focused = !filtersFocused && nav.categoryIndex == i
              // True for the row of the category being moved.
              val susp = movingCategoryId == cat.id
              Row(
                  Modifier.fillMaxWidth()
                      .height(48.dp)
                      .clip(RoundedCornerShape(6.dp))
                      // Clicks are suppressed on the row being moved.
                      .navClickable(enabled = !susp, onClick = { onSelectCategory(cat.id) })
                      .background(if (focused) q.ease else Color.Transparent)
                      .padding(horizontal = 12.dp),
                  verticalAlignment = Alignment.CenterVertically,
              ) {
                Box(
                    Modifier.size(6.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                              // Colour precedence here and for the name: moving, then focused,
                              // then selected.
                              susp -> q.like.copy(alpha = 0.30f)
                              selected -> q.ice
                              else -> Color.Transparent
                            }))
                Spacer(Modifier.width(12.dp))
                Text(
                    cat.name,
                    color =
                        when {
                          susp -> q.like
                          focused -> q.ice
                          selected -> q.text
                          else -> q.muted
                        },
                    fontFamily = outfit,
                    fontSize = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Normal)
                // Adds a MOVING label after the name of the row being moved.
                if (susp) {
                  Spacer(Modifier.width(8.dp))
                  Text(
                      "MOVING",
                      color = q.like,
                      fontFamily = outfit,
                          fontSize = 10.sp,
                      fontWeight = FontWeight.SemiBold,
                      letterSpacing = 1.sp)
                }
              }
            }
          }
    }
  }
}

/**
 * Title, time range, progress bar and description for the focused programme. When no programme is
 * focused it falls back to what NowNext reports as on now, and then to the channel name or "TV
 * Guide".
 */
@Composable
fun ProgrammeDetail(
    channel: Channel?,
    prog: Programme?,
    windowHours: Int,
    hasFocus: Boolean,
    onWindowHours: (Int) -> Unit,
    selectedWindow: Int = 0,
    nownext: NowNext? = null,
) {
  val q = LocalQ.current
  // The focused programme when it is on now, otherwise what NowNext reports as on now.
  val current = prog?.takeIf { it.isNow() } ?: nownext?.now
  // Title falls back step by step: focused programme, on-now programme, channel name, then the
  // fixed text.
  val title = prog?.title ?: current?.title ?: channel?.name ?: "TV Guide"
  // The description may come from the on-now programme even when a focused programme is shown, if
  // the focused one has none.
  val desc = prog?.description ?: current?.description
  val shown = prog ?: current
  Column(Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 4.dp)) {
    Text(
        title,
        color = q.text,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = outfit,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // The time range and progress bar appear only when some programme is known.
    if (shown != null) {
      // Whole minutes to the end, rounded down and never negative; an end 25.5 minutes away shows
      // 25.
      val mins = ((shown.endMs - System.currentTimeMillis()) / 60_000).coerceAtLeast(0)
      Text(
          "${fmtHm(shown.startMs)} – ${fmtHm(shown.endMs)}" +
              if (shown.isNow()) "   $mins min left" else "",
          color = q.muted,
          fontSize = 13.sp,
          fontFamily = outfit)
      // The progress track appears only for a programme that is airing; the inner bar fills the
      // fraction returned by progress().
      if (shown.isNow()) {
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier.fillMaxWidth()
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color(0x33FFFFFF))) {
              Box(Modifier.fillMaxWidth(shown.progress()).height(3.dp).background(q.ice))
            }
      }
    }
    // A null or blank description adds no spacer and no text.
    if (!desc.isNullOrBlank()) {
      Spacer(Modifier.height(6.dp))
      Text(desc, color = q.muted, fontSize = 13.sp, fontFamily = outfit, maxLines = 4,
          overflow = TextOverflow.Ellipsis)
    }
  }
}

/**
 * Six labels 30 minutes apart from startMs, each given an equal share of the row, so they sit
 * roughly over the half-hour columns of the grid.
 */
@Composable
private fun TimeAxis(startMs: Long, modifier: Modifier = Modifier) {
  val q = LocalQ.current
  // Six half-hour labels sharing the grid width equally.
  val cols = 6
  val stepMs = 30 * 60_000L
  Row(
      modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top) {
        for (i in 0 until cols) {
          Text(
              fmtHm(startMs + i * stepMs),
              color = q.muted,
              fontFamily = outfit,
              fontSize = 12.sp,
              letterSpacing = 0.5.sp,
              modifier = Modifier.weight(1f))
        }
      }
}

/**
 * Channels × programmes for the visible time window, with a now-line drawn over the
 * programme area.
 */
@Composable
private fun EpgGridBody(
    selectedCategoryId: String?,
    channels: List<Channel>,
    programmesByChannel: Map<String, List<Programme>>,
    playingId: String?,
    nav: NavState,
    /** Channel to bring into view once it appears in the list. */
    settleChannelId: String? = null,
    viewStartMs: Long,
    viewEndMs: Long,
    originMs: Long,
    nowMs: Long,
    onPlayChannel: (Channel) -> Unit,
    onClickProgramme: (Channel, Programme) -> Unit,
    reminderMarkers: Map<ProgrammeReminderKey, Boolean>,
    recordingActive: RecordingStatus?,
    recordingSourceId: String,
    recordedByChannel: Map<String, List<RecordingFile>>,
) {
  // With no channels the grid shows only a message and runs no scroll effect.
  val q = LocalQ.current
  if (channels.isEmpty()) {
    Text(
        "No channels in this group.", color = q.muted, fontFamily = outfit,
        modifier = Modifier.padding(24.dp))
    return
  }
  // The grid focus owns the list position unless a finger drives the list.
  val listState = rememberLazyListState()
  val contentActive = nav.pane == NavPane.Content
  // Asks for one landing on the focused row after entry or a category change. It is cleared once
  // the content pane is active, so later focus moves scroll normally.
  val landOnNowPlaying = remember { mutableStateOf(true) }
  // Index of the channel to settle on, or null when no id is given or the id is not in this list.
  val settleIndex = settleChannelId?.let { id -> channels.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
  // A found settle channel takes precedence over nav focus; otherwise the focus index is clamped
  // into the list.
  val logicalIndex = settleIndex ?: nav.itemIndex.coerceIn(0, channels.lastIndex.coerceAtLeast(0))
  // Last category seen by the effect; it starts null, so the first run with a real category id
  // counts as a change.
  val lastCategory = remember { mutableStateOf<String?>(null) }
  // When a finger drives this column the LazyList owns its position and the reveal
  // stands down; otherwise the focused channel is scrolled into view.
  val fingerProgrammes = listsFollowFinger()
  // Reruns on finger mode, category, pane, logical row or settle id changes; it decides which row
  // must be first visible and scrolls there if ListCenterLock agrees.
  LaunchedEffect(
      fingerProgrammes, selectedCategoryId, contentActive, logicalIndex, settleChannelId
  ) {
    if (fingerProgrammes) return@LaunchedEffect
    // Does nothing while a settle channel is requested but not yet in this list, rather than
    // scrolling to the nav focus.
    if (settleChannelId != null && settleIndex == null) return@LaunchedEffect
    val categoryChanged = lastCategory.value != selectedCategoryId
    lastCategory.value = selectedCategoryId
    // A new category re-arms landing on the focused row.
    if (categoryChanged) landOnNowPlaying.value = true
    // GuideViewport.firstVisible returns the row to bring to the top, or null to leave the list
    // where it is.
    val idx =
        GuideViewport.firstVisible(
            contentActive,
            categoryChanged,
            landOnNowPlaying.value,
            logicalIndex,
            channels.size,
        ) ?: return@LaunchedEffect
    if (contentActive) landOnNowPlaying.value = false
    // ListCenterLock decides whether the first visible row needs to move at all.
    if (ListCenterLock.shouldScroll(listState.firstVisibleItemIndex, idx))
        listState.scrollToItem(idx)
  }
  // Start time of the focused slot, compared against each cell's clipped bounds to find the
  // selected programme.
  val focusedSlotMs = EpgMath.slotStart(originMs, nav.rowIndex)
  // The window start, used as the key for caching each row's cells.
  val windowStart = viewStartMs
  Box(Modifier.fillMaxSize()) {
      val fingerProgrammes1 = listsFollowFinger()
      // As with categories, touch scrolling is enabled only in finger mode.
      LazyColumn(Modifier.fillMaxSize(), state = listState, userScrollEnabled = fingerProgrammes1) {
        itemsIndexed(channels, key = { _, ch -> ch.id }) { idx, ch ->
          key(ch.id) {
            // Row focus follows nav.itemIndex, not the settle index, so a settle only scrolls and
            // does not move the highlight.
            val isFocusedRow = nav.itemIndex == idx
            val pane = nav.pane
            // Active-row tint across the channel label and its cells.
            val focusTint =
                if (isFocusedRow && (pane == NavPane.Content || pane == NavPane.Channels)) q.ease
                else Color.Transparent
            // All channel labels share one colour chosen by the active pane; rows differ only by
            // the focus tint.
            val channelLabelText =
                when (pane) {
                  NavPane.Channels -> q.ice
                  NavPane.Content -> q.text
                  else -> q.muted
                }
            // Looked up once per channel row, not per cell.
            val dotRows = remember(recordedByChannel, ch.id) { recordedByChannel[ch.id].orEmpty() }
            Row(
                Modifier.fillMaxWidth()
                    .height(GridRowHeight)
                    .background(focusTint)
                    .padding(start = 8.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                  // Channel number, logo and name in the fixed-width channel column.
                  Row(
                      Modifier.width(ChannelColWidth - 1.dp)
                          .navClickable(onClick = { onPlayChannel(ch) })
                          .padding(start = 3.dp, end = 10.dp),
                      verticalAlignment = Alignment.CenterVertically,
                  ) {
                    // Channels without numbers show a dash at lower opacity instead.
                    val assigned = ch.number > 0
                    Text(
                        text = if (assigned) GuideChannelCol.numberLabel(ch.number) else "—",
                        color = channelLabelText.copy(alpha = if (assigned) 0.85f else 0.35f),
                        fontFamily = outfit,
                        fontWeight = FontWeight.Bold,
                        fontSize = 11.sp,
                        lineHeight = (14 * 1.29309).sp,
                        maxLines = 1,
                        softWrap = false,
                        modifier = Modifier.width(34.dp),
                    )
                    Spacer(Modifier.width(ListIconGap))
                    Box(Modifier.size(23.dp)) { ChannelLogo(ch.logo, ch.name, Modifier.size(23.dp)) }
                    Spacer(Modifier.width(ListIconGap))
                    Text(
                        ch.name,
                        color = channelLabelText,
                        fontFamily = outfit,
                        fontWeight = FontWeight.Normal,
                        fontSize = 12.sp,
                        lineHeight = (14 * 1.524).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        modifier = Modifier.weight(1f))
                  }
                  val programmes = programmesByChannel[ch.id].orEmpty()
                  // Cells are recomputed only when the programme list or window start changes. The
                  // window end is always three hours after its start, so the start alone is enough
                  // as a key.
                  val cells = remember(programmes, windowStart) {
                    layoutRow(programmes, windowStart, viewEndMs)
                  }
                  // Nothing on this channel is marked as recording when no recording is active.
                  val recordingNow = recordingActive
                  cells.forEach { cell ->
                    when (cell) {
                      is EpgCell.Prog -> {
                        // Selected when this is the focused row, the content pane is active and
                        // the focused slot start lies in the cell's clipped [start, end). With
                        // cells 10:30–11:15 and 11:15–12:00, a slot at 11:00 selects the first.
                        val isSel =
                            isFocusedRow && contentActive &&
                                focusedSlotMs >= cell.startMs && focusedSlotMs < cell.endMs
                        // The key uses the programme's own start, not the clipped cell start, so a
                        // programme keeps its marker when clipped by the window edge.
                        val reminderKey = ProgrammeReminderKey(ch.id, cell.programme.startMs)
                        // A missing key and a false value both mean no marker.
                        val willRecord = reminderMarkers[reminderKey] == true
                        // The weight is the clipped duration in ms. Cells tile the window, so
                        // weights sum to three hours and a 30-minute cell gets a sixth of the
                        // programme area. layoutRow never emits zero-length cells, so every weight
                        // is positive.
                        val weight = (cell.endMs - cell.startMs).toFloat()
                        // Recording: this channel is being recorded and the programme is on now.
                        val recording =
                            recordingNow?.let { RecordingMarker.label(it, recordingSourceId, ch.id, cell.programme.startMs, cell.programme.endMs, nowMs) != null } ?: false
                        Box(Modifier.weight(weight), contentAlignment = Alignment.Center) {
                          // Recorded is set for every playable programme on a channel with any
                          // finished recording, not per programme.
                          ProgrammeCell(
                              program = cell.programme,
                              focused = isSel,
                              playing = ch.id == playingId,
                              willRecord = willRecord,
                              recording = recording,
                              recorded = dotRows.isNotEmpty() && !cell.programme.isFuture(nowMs),
                              onFocusActivate = { onClickProgramme(ch, cell.programme) })
                        }
                      }
                      is EpgCell.Empty ->
                          Box(Modifier.weight((cell.endMs - cell.startMs).toFloat())) {}
                    }
                  }
                }
          }
        }
      }
      // Drawn over the rows and inset by the channel column, so the line lands on the programme
      // area and scrolls with none of the rows.
      Canvas(Modifier.fillMaxSize().padding(start = ChannelColWidth)) {
        // No line when now is outside the window or before the canvas has a width.
        if (viewStartMs <= nowMs && nowMs < viewEndMs && size.width > 0f) {
          // Linear position in the window: three hours across 900 px with now 45 minutes in gives
          // x = 900 × 45 / 180 = 225 px.
          val x = size.width * (nowMs - viewStartMs) / (viewEndMs - viewStartMs)
          drawLine(q.muted.copy(alpha = 0.55f), Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
        }
      }
  }
}

/**
 * Short helper for the hours-and-minutes label used by the axis and the detail pane.
 */
private fun fmtHm(epochMs: Long): String = QClock.hm(epochMs)

/** The header badge: the move hint while a channel is moved, else the focused channel's name. */
@Composable
private fun ChromeHeaderContent(channel: Channel?, movingChannelId: String?, q: QTokens) {
  Text(
      if (movingChannelId != null) "MOVING" else channel?.name.orEmpty(),
      color = if (movingChannelId != null) q.like else q.muted,
      fontFamily = outfit,
      fontSize = 12.sp,
      maxLines = 1)
}

/** One programme cell: title and times, with its recording and reminder marks. */
@Composable
private fun ProgrammeCell(
    program: Programme,
    focused: Boolean,
    playing: Boolean,
    willRecord: Boolean,
    recording: Boolean,
    recorded: Boolean,
    onFocusActivate: () -> Unit,
) {
  val q = LocalQ.current
  NavHighlightBox(
      selected = playing && program.isNow(),
      focused = focused,
      onClick = onFocusActivate,
      modifier = Modifier.fillMaxSize().padding(EpgCellStyle.HorizontalGapDp.dp / 2),
      cornerRadius = EpgCellStyle.CornerRadiusDp.dp) {
        Row(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          Column(Modifier.weight(1f)) {
            Text(
                program.title, color = if (focused) q.ice else q.text, fontFamily = outfit,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = EpgCellStyle.titleMaxLines(), overflow = TextOverflow.Ellipsis)
            if (EpgCellStyle.showTimeInCell()) {
              Text("${fmtHm(program.startMs)} – ${fmtHm(program.endMs)}", color = q.muted, fontFamily = outfit, fontSize = 10.sp, maxLines = 1)
            }
          }
          when {
            recording -> GuideRecMark()
            willRecord -> ProgrammeReminderMark(recording = true)
            recorded -> Text("Saved", color = q.ice, fontFamily = outfit, fontSize = 10.sp)
          }
        }
      }
}
