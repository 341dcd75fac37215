/*
 * Draws a live channel preview tile by stacking layers in one highlightable box: the session's
 * player surface, then either a brand splash or an artwork-and-title fallback, then a notice card
 * and a mute badge. MiniPreview reads the session's preview state and bases every layer choice on
 * that snapshot plus its own flags, so the tile recomposes whenever playback state changes. The
 * brand decision goes to IdlePreviewPolicy, a pure boolean function, while the fallback decision
 * stays inline.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.player.PlaybackNotice
import tv.q.player.ui.player.PlaybackNoticeCard
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

/** Live preview tile: the session's player with a brand, artwork/title
 *  fallback, a playback notice card and an optional mute badge on top. */
@Composable
fun MiniPreview(
    session: PlaybackSession,
    channel: Channel?,
    nowNext: NowNext,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showMute: Boolean = false,
    placeholder: Boolean = false,
    highlighted: Boolean = false,
    useTextureView: Boolean = false,
    brandWhenIdle: Boolean = false,
) {
    val tokens = LocalQ.current
    // Collection runs only while the lifecycle is at least started, so a hidden screen stops
    // observing preview updates.
    val preview by session.preview.collectAsStateWithLifecycle()
    // An explicitly passed channel wins over the one the preview is playing.
    val shown = channel ?: preview.channel
    NavHighlightBox(
        active = false,
        highlighted = highlighted,
        onClick = onClick,
        modifier = modifier.fillMaxSize(),
        cornerRadius = 0.dp,
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Placeholder tiles never create a player view, so only the black background sits
            // beneath the fallback layer.
            if (!placeholder) {
                SessionPlayerView(
                    session = session,
                    modifier = Modifier.fillMaxSize(),
                    useTextureView = useTextureView,
                )
            }
            // Artwork/title fallback for placeholders, failures and an empty
            // selection, unless a notice is shown instead.
            val showFallback = !(!placeholder && !preview.failed && shown != null || preview.notice != PlaybackNotice.None)

            // The brand check runs before the fallback, so the two overlays are never painted
            // together. For example, with brandWhenIdle true, no channel, a null currentId, no
            // playing or buffering, no failure and no notice, the brand shows. If the preview then
            // fails, the brand is dropped, and because showFallback is still true with no
            // selection, the fallback shows "preview unavailable".
            if (IdlePreviewPolicy.showBrand(
                    brandWhenIdle = brandWhenIdle,
                    hasSelection = shown != null,
                    playerCommitted = session.currentId != null || preview.playing || preview.buffering,
                    playerFailed = preview.failed,
                    hasNotice = preview.notice != PlaybackNotice.None,
                )
            ) {
                // The opaque backdrop fully covers any player surface underneath while the brand
                // is up.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0B0D10)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The mark is centred by the surrounding Box's contentAlignment at a fixed
                    // 96dp size.
                    QMark(
                        modifier = Modifier.size(96.dp),
                    )
                }
            } else if (showFallback) {
                // Unlike the brand backdrop, this background is partly transparent, so whatever
                // the player has drawn can still show faintly behind the fallback.
                Column(
                    Modifier.fillMaxSize().background(Color(0xCC0B0D10)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))) {
                        // With no selection, Artwork receives a null logo and the name "TV".
                        Artwork(shown?.logo, shown?.name ?: "TV", Modifier.fillMaxSize())
                    }
                    Spacer(Modifier.height(8.dp))
                    // A failure or an empty selection shows "preview unavailable". Otherwise the
                    // tile shows the current programme title, or the channel name when nowNext has
                    // no current entry. In that branch shown is known to be non-null.
                    Text(
                        if (preview.failed || shown == null) "preview unavailable" else (nowNext.now?.title ?: shown.name),
                        color = tokens.muted,
                        fontSize = 12.sp,
                        fontFamily = Outfit,
                        maxLines = 1,
                    )
                }
            }
            val cardNotice = preview.notice
            // The card is composed after the brand and fallback layers, so it draws above them at
            // the bottom edge, in compact form.
            PlaybackNoticeCard(
                notice = cardNotice,
                modifier = Modifier.align(Alignment.BottomCenter).padding(6.dp),
                compact = true,
            )
            // Mute state badge in the top-end corner.
            if (showMute && !placeholder) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .clip(CircleShape).background(Color(0x99000000))
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    // The label follows preview.muted on each recomposition. The badge is skipped
                    // for placeholders, which have no player view.
                    Text(
                        if (preview.muted) "MUTE" else "UNMUTE",
                        color = tokens.ice,
                        fontSize = 9.sp,
                        fontFamily = Outfit,
                        letterSpacing = 1.sp,
                    )
                }
            }
        }
    }
}

/**
 * Pure paint policy for the idle preview tile, kept free of Android views
 * so it can be tested on its own.
 */
internal object IdlePreviewPolicy {
    /** True while the preview tile must paint the Q brand. */
    fun showBrand(
        brandWhenIdle: Boolean,
        hasSelection: Boolean,
        playerCommitted: Boolean,
        playerFailed: Boolean,
        hasNotice: Boolean,
    ): Boolean = brandWhenIdle && !hasSelection && !playerCommitted && !playerFailed && !hasNotice
}
