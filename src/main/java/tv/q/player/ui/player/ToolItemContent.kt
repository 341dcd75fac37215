/*
 * Renders one tile of the player's bottom tool row as the item content of a lazy list. Each call
 * looks up the tool by index and compares that index with the shared toolIndex state to pick the
 * highlight. It builds the label from the tool id, the current live-record action and, for the fit
 * tool, the resize value. Because toolIndex is read during composition, changing it recomposes the
 * tiles.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

// ─── Bottom tool bar ───────────────────────────────────────────────────────
// One outlined glyph tile per tool; the tile at `toolIndex` is highlighted.
@Suppress("LongParameterList")
internal class ToolItemContent(
  private val items: List<PlayerTool>,
  private val currentRecordAction: LiveRecordAction,
  private val tokens: QTokens,
  private val toolIndex: MutableIntState,
  private val resize: Int?,
) : @Composable LazyItemScope.(Int, PlayerTool) -> Unit {
  @Suppress("UNUSED_PARAMETER")
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    i: Int,
    item: PlayerTool,
  ) {
    // The tool comes from items by index, so items must hold the same entries in the same order as
    // the lazy list, and i must be in range.
    val tool = items[i]
    // A toolIndex value outside the range of items highlights no tile.
    val sel = toolIndex.intValue == i
    // The record tool is dimmed while no record action is available.
    val enabled = !(tool.id == "rec" && currentRecordAction == LiveRecordAction.None)
    // Only the "rec" label varies: Stop gives "Stop REC", Busy gives "REC busy", and any other
    // action, None included, gives plain "REC".
    val label =
      when {
        tool.id != "rec" -> tool.label
        currentRecordAction == LiveRecordAction.Stop -> "Stop REC"
        currentRecordAction == LiveRecordAction.Busy -> "REC busy"
        else -> "REC"
      }
    // Clip comes before background so the fill follows the rounded corners, and the border uses
    // the same 10 dp shape; a disabled tile draws at 35% opacity.
    Column(
      modifier =
        Modifier
          .width(99.dp)
          .height(76.dp)
          .alpha(if (enabled) 1f else 0.35f)
          .semantics(false) {
            // The description uses label, not shownLabel, so for "fit" accessibility reads
            // tool.label while the tile shows the aspect text.
            contentDescription = label
            // The alpha change is only visual, so disabled() is what tells accessibility services
            // the tile is not enabled.
            if (!enabled) disabled()
          }
          .clip(RoundedCornerShape(10.dp))
          .background(if (sel) tokens.ice.copy(alpha = 0.22f) else tokens.card.copy(alpha = 0.92f))
          .border(
            if (sel) 2.dp else 1.dp,
            if (sel) tokens.ice else tokens.stroke,
            RoundedCornerShape(10.dp),
          ).padding(horizontal = 5.dp, vertical = 8.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The rec tool draws the "recordings" glyph, and its tint flips to text colour on the
      // ice-tinted selected fill.
      PlayerToolGlyph(
        id = if (tool.id == "rec") "recordings" else tool.id,
        c = if (sel) tokens.text else tokens.ice,
      )
      Spacer(Modifier.height(5.dp))
      val shownLabel =
        when {
          tool.id != "fit" ->
            label
          // A null resize and a null result from toolLabel both fall back to "Video: loading".
          resize != null ->
            PlayerAspect.toolLabel(resize) ?: "Video: loading"
          else ->
            "Video: loading"
        }
      // With softWrap off, text breaks only at explicit newlines, so a long label ends in an
      // ellipsis within the 99 dp tile.
      Text(
        shownLabel,
        color = if (sel) tokens.text else tokens.muted,
        fontSize = 11.sp,
        fontFamily = outfit,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 2,
      )
    }
  }
}
