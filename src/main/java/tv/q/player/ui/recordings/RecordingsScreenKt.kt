/*
 * Composables draw a two-column recordings screen: a hero card, an optional "also scheduled" strip
 * and a saved list on the left, and a reminders sidebar on the right. Focus is held by the caller
 * as a zone and index pair. Each row compares that pair with its own zone and position to decide
 * its highlight, and clicks report back the same pair through onPick. When lists do not follow the
 * finger, an effect scrolls the focused zone's list to the clamped index. CinemaHeroContent fills
 * the hero card, and CinemaItem draws one row for any of the three lists.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Zones: 0 hero, 1 also-scheduled, 2 saved, 3 reminders sidebar. */
@Composable
private fun CinemaLayout(
    page: CinemaPage,
    zone: Int,
    index: Int,
    onPick: (Int, Int) -> Unit,
) {
    val q = LocalQ.current
    // Each list gets its own remembered LazyListState, so scroll positions survive recomposition
    // and the effect below can scroll a list directly.
    val savedState = rememberLazyListState()
    val reminderState = rememberLazyListState()
    val laterState = rememberLazyListState()
    val followFinger = listsFollowFinger()

    // The effect is keyed on the list sizes as well as on focus, so it clamps and scrolls again
    // when a list grows or shrinks under an unchanged index.
    LaunchedEffect(followFinger, zone, index, page.saved.size, page.reminders.size, page.later.size) {
        // In follow-finger mode the user scrolls the lists by touch, so the effect does not move
        // them.
        if (followFinger) return@LaunchedEffect
        when (zone) {
            // The isNotEmpty guard is required because an empty list has lastIndex -1, and
            // coerceIn(0, -1) throws. For example, with 3 later rows and index 5, coerceIn gives 2
            // and the list scrolls to its last row. Zone 0 has no list, so it never scrolls.
            1 -> if (page.later.isNotEmpty()) laterState.scrollToItem(index.coerceIn(0, page.later.lastIndex))
            2 -> if (page.saved.isNotEmpty()) savedState.scrollToItem(index.coerceIn(0, page.saved.lastIndex))
            3 -> if (page.reminders.isNotEmpty()) reminderState.scrollToItem(index.coerceIn(0, page.reminders.lastIndex))
        }
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The left column takes whatever width the fixed 260dp sidebar leaves, minus 12dp of end
        // padding.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().padding(end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The hero always reports itself as zone 0 with index 0. Its card shrinks to 68dp when
            // both the later and saved lists are shown, and is 84dp otherwise. With no hero, a
            // plain text line takes its place.
            page.hero?.let { hero ->
                NavHighlightBox(
                    selected = false,
                    focused = zone == 0,
                    onClick = { onPick(0, 0) },
                    modifier = Modifier.fillMaxWidth().height(if (page.later.isNotEmpty() && page.saved.isNotEmpty()) 68.dp else 84.dp),
                    shape = 14.dp,
                ) {
                    CinemaHeroContent(page, hero, q)
                }
            } ?: Text("Nothing scheduled", color = q.muted, fontSize = 14.sp, fontFamily = outfit)

            // The 56dp height is a little less than one 58dp row, so the strip shows about one row
            // and the rest are reached by scrolling.
            if (page.later.isNotEmpty()) {
                Text("ALSO SCHEDULED", color = q.ice, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
                LazyColumn(
                    state = laterState,
                    userScrollEnabled = listsFollowFinger(),
                    modifier = Modifier.height(56.dp),
                ) {
                    // Keys use row.id, so ids must be unique within each list, because LazyColumn
                    // rejects duplicate keys.
                    itemsIndexed(page.later, key = { _, row -> row.id }) { pos, row ->
                        CinemaItem(1, zone, index, onPick, pos, row)
                    }
                }
            }

            // The SAVED header is always drawn, even when the list is empty.
            Text("SAVED", color = q.ice, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
            if (page.saved.isEmpty()) {
                Text("None saved yet", color = q.muted, fontSize = 13.sp, fontFamily = outfit)
            } else {
                // Weight 1f lets the saved list fill the column height that remains under the hero
                // and strip. The 28dp bottom padding lets the last row scroll clear of the bottom
                // edge.
                LazyColumn(
                    state = savedState,
                    contentPadding = PaddingValues(bottom = 28.dp),
                    userScrollEnabled = listsFollowFinger(),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    itemsIndexed(page.saved, key = { _, row -> row.id }) { pos, row ->
                        CinemaItem(2, zone, index, onPick, pos, row)
                    }
                }
            }
        }

        // Clipping comes before the background so the translucent fill gets rounded corners. The
        // padding comes after it, so it insets the content inside the fill.
        Column(
            modifier = Modifier.width(260.dp).fillMaxHeight()
                .clip(RoundedCornerShape(14.dp))
                .background(q.surface.copy(alpha = 0.45f))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("REMINDERS", color = q.ice, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold)
            Text("Alerts only. OK cancels.", color = q.muted, fontSize = 11.sp, fontFamily = outfit, modifier = Modifier.padding(bottom = 8.dp))
            if (page.reminders.isEmpty()) {
                Text("None set", color = q.muted, fontSize = 13.sp, fontFamily = outfit)
            } else {
                LazyColumn(
                    state = reminderState,
                    userScrollEnabled = listsFollowFinger(),
                    modifier = Modifier.weight(1f),
                ) {
                    // Reminder rows are reported as zone 3, matching the scroll effect's case for
                    // this list.
                    itemsIndexed(page.reminders, key = { _, row -> row.id }) { pos, row ->
                        CinemaItem(3, zone, index, onPick, pos, row)
                    }
                }
            }
        }
    }
}

@Composable
private fun CinemaHeroContent(
    page: CinemaPage,
    hero: RecordingsRow,
    q: QTokens,
) {
    // The thumbnail takes 22% of the card's width, and the text column takes the rest.
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        CinemaThumb(
            item = hero,
            q = q,
            modifier = Modifier.height(72.dp).fillMaxWidth(0.22f).clip(RoundedCornerShape(10.dp)),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
            Text(hero.title, color = q.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit, maxLines = 1)
            Text(hero.subtitle, color = q.muted, fontSize = 12.sp, fontFamily = outfit, maxLines = 1)
            // Scheduled takes precedence over playable for the status line. A row that is both
            // shows "Scheduled" here but still gets the Play button below.
            if (hero.isScheduled) {
                Text("→ Scheduled", color = q.ice, fontSize = 11.sp, fontFamily = outfit, modifier = Modifier.padding(top = 2.dp))
            } else if (hero.isPlayable) {
                Text("▶ Active now", color = q.success, fontSize = 11.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp))
            }
        }
        if (hero.isPlayable) {
            Spacer(Modifier.width(8.dp))
            // Play calls page.playActiveNow directly instead of going through onPick, so this
            // button works apart from the zone and index focus.
            Button(onClick = { page.playActiveNow(hero) }, colors = ButtonDefaults.colors(containerColor = q.onFocusBg, contentColor = q.blue)) {
                Text("Play", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), fontSize = 12.sp, fontFamily = outfit)
            }
        } else if (hero.reminderId != null) {
            Spacer(Modifier.width(8.dp))
            Text("OK cancels", color = q.muted, fontSize = 11.sp, fontFamily = outfit)
        }
    }
}

/** One row of the list that belongs to [listZone]. */
@Composable
private fun CinemaItem(
    listZone: Int,
    zone: Int,
    index: Int,
    onPick: (Int, Int) -> Unit,
    pos: Int,
    row: RecordingsRow,
) {
    // A row is focused only when the caller's zone equals this row's list zone and the index
    // equals its position, so at most one row across all lists is highlighted. selected is always
    // false here.
    val q = LocalQ.current
    NavHighlightBox(
        selected = false,
        focused = zone == listZone && index == pos,
        onClick = { onPick(listZone, pos) },
        modifier = Modifier.fillMaxWidth().height(58.dp),
        shape = 8.dp,
    ) {
        Row(Modifier.fillMaxSize().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail has a fixed 82 by 46dp size, so rows line up whatever their text
            // length.
            CinemaThumb(row, q, modifier = Modifier.height(46.dp).width(82.dp).clip(RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    row.title,
                    color = q.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle may wrap to two lines, while the title is held to one. Both end in
                // an ellipsis when cut.
                Text(
                    row.subtitle,
                    color = q.muted,
                    fontSize = 11.sp,
                    fontFamily = outfit,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Badge precedence here is playable first, then scheduled, which is the reverse of the
            // hero's status line. The 999dp corner radius makes the badge a pill at any size.
            if (row.isPlayable) {
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(q.success.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    Text("▶ Play", color = q.success, fontSize = 10.sp, fontFamily = outfit, fontWeight = FontWeight.SemiBold)
                }
            } else if (row.isScheduled) {
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(q.surface).padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    Text("Later", color = q.ice, fontSize = 10.sp, fontFamily = outfit)
                }
            }
        }
    }
}
