/*
 * The panes of the Live TV screen, built on the browse chrome: the category belt on the left, and
 * on the right the channel list (with the page header and the recording line), the live preview
 * or the find field, whichever pane has the cursor.
 */
package tv.q.player.ui.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingStatus
import tv.q.player.ui.browse.BrowseHeader
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.CategoryList
import tv.q.player.ui.browse.CategoryRailWidth
import tv.q.player.ui.browse.ChannelIndexList
import tv.q.player.ui.browse.FindField
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/** The category rail; a click reports the row's index. */
@Composable
internal fun CategoryBelt(rows: List<CatRow>, index: Int, focused: Boolean, onClick: (Int) -> Unit) {
    CategoryList(
        categories = rows,
        selectedId = rows.getOrNull(index)?.id.orEmpty(),
        nav = NavState(if (focused) NavPane.Categories else NavPane.Content, categoryIndex = index),
        onSelect = { id -> onClick(rows.indexOfFirst { it.id == id }.coerceAtLeast(0)) },
        onHome = {},
        homeLabel = "My TV",
        modifier = Modifier.width(CategoryRailWidth).fillMaxHeight(),
    )
}

/** The channel list under the page header, with the playing channel marked and a recording line. */
@Composable
internal fun LiveSurface(
    rows: List<Channel>,
    cursor: Int,
    activeId: String?,
    now: Map<String, NowNext>,
    epgStatus: String?,
    recording: RecordingStatus?,
    recMessage: String?,
    fingerScroll: Boolean,
    onClick: (Channel) -> Unit,
    onHome: () -> Unit,
) {
    val q = LocalQ.current
    Column(Modifier.fillMaxSize()) {
        BrowseHeader(homeLabel = "Home", onHome = onHome, updating = epgStatus != null)
        val line = recMessage ?: recording?.let { "\u25CF REC" }
        if (line != null) {
            Text(line, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = q.warm, fontSize = 12.sp, fontFamily = outfit)
        }
        ChannelIndexList(
            channels = rows,
            nowById = now,
            groupKey = activeId,
            nav = NavState(NavPane.Content, itemIndex = if (fingerScroll) -1 else cursor),
            onPlay = onClick,
        )
    }
}

/** The live preview of what the session is playing. */
@Composable
internal fun LiveMiniSurface(session: PlaybackSession) {
    Column(Modifier.fillMaxWidth().padding(24.dp)) {
        MiniPreview(session, null, NowNext(null, null), onClick = {}, modifier = Modifier.size(MiniPreviewWidth, MiniPreviewHeight), showMute = true, highlighted = true)
    }
}

/** The find field: what was typed or spoken; OK asks for the keyboard, or voice on the mic. */
@Composable
internal fun LiveFindSurface(query: String, micFocused: Boolean, keyboardRequest: Int, onVoice: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp)) {
        FindField(query, onQuery = {}, active = true, placeholder = "Find a channel", micFocused = micFocused, requestIme = keyboardRequest, initialText = query)
    }
}
