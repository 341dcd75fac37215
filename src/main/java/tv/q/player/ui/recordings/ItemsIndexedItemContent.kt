/*
 * Renders one row of a lazy recordings list by index. Heading rows are short uppercase labels, and
 * other rows are taller entries with a title, an optional subtitle and a status tag. Selection
 * comes from the shared nav state. The click action is built from the row and the shared menu
 * state holders, which this code passes on but never reads.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/**
 * As a data class, two instances with equal rows, callbacks, state holders and tokens compare
 * equal.
 */
internal data class ItemsIndexedItemContent(
    private val items: List<RecordingsRow>,
    private val onPlay: (RecordingsRow) -> Unit,
    private val nav: MutableState<NavState>,
    private val menuRow: MutableState<RecordingsRow?>,
    private val menuIndex: MutableState<Int>,
    private val menuTitle: MutableState<String>,
    private val menu: MutableState<List<MenuEntry>>,
    private val tokens: tv.q.player.ui.theme.QTokens,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val row = items[i]
        // Only the exact, case-sensitive kind "heading" marks a heading, and every other kind
        // renders as a normal row.
        val isHead = row.kind == "heading"
        // Example: with the content pane active and itemIndex 3, row 3 is highlighted unless it is
        // a heading, in which case no row shows as selected.
        val isSel = nav.value.pane == NavPane.Content &&
            nav.value.itemIndex == i && !isHead
        // Rebuilt only when the row, its index or the play callback changes.
        val rowAction = remember(isHead, i, row, onPlay) {
            recordingsRowAction(i, isHead, row, nav, onPlay,
                menuRow, menuIndex, menuTitle, menu)
        }
        // A heading is 28dp tall with 6dp vertical padding, leaving 16dp of content height. A
        // normal row is 52dp with 2dp padding, leaving 48dp.
        NavHighlightBox(
            false,
            isSelected = isSel,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isHead) 28.dp else 52.dp)
                .padding(vertical = if (isHead) 6.dp else 2.dp),
            cornerRadius = 10.dp,
            onClick = rowAction,
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all the width the trailing label leaves. The
                // 16dp end padding keeps long titles off that label.
                Column(
                    modifier = Modifier.weight(1f).padding(end = 16.dp),
                ) {
                    // A heading titled Today shows as TODAY at 11sp in the ice colour. Titles stay
                    // on one line and end in an ellipsis.
                    val titleText = if (isHead) row.title.uppercase() else row.title
                    Text(text = titleText,
                        color = if (isHead) tokens.ice else tokens.text,
                        fontSize = if (isHead) 11.sp else 14.sp,
                        fontWeight = if (isHead) FontWeight.SemiBold else FontWeight.Medium,
                        fontFamily = outfit,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    // A blank subtitle on a normal row adds no second line.
                    if (!isHead && row.subtitle.isNotBlank()) {
                        Text(text = row.subtitle, color = tokens.muted,
                            fontSize = 11.sp, fontFamily = outfit,
                            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    }
                }
                // A heading shows its subtitle in the trailing slot instead, even when it is
                // blank.
                if (isHead) {
                    Text(text = row.subtitle,
                        color = tokens.ice, fontSize = 12.sp,
                        fontFamily = outfit)
                } else {
                    // A blank tag draws nothing. REC and Scheduled share one fixed colour,
                    // Reminder uses ice, and any other tag uses muted.
                    val tag = RecordingsDesk.statusTag(row.kind)
                    if (tag.isNotBlank()) {
                        Text(text = tag,
                            color = when (tag) {
                                "REC" -> Color(0xFFE11D48); "Scheduled" -> Color(0xFFE11D48)
                                "Reminder" -> tokens.ice; else -> tokens.muted
                            },
                            fontSize = 12.sp, fontFamily = outfit)
                    }
                }
            }
        }
    }
}
