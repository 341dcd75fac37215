/*
 * The cards of the Home rails, also used by search, VOD and My Q: a 2:3 poster (NavPoster) and a
 * 16:9 channel or programme tile (NavLandscape). Focus on these screens lives in the NavState, so
 * a card never takes Compose focus: `focused`/`active` (the cell under the cursor) draws the
 * highlight, a tap clicks. WatchBadge marks a title as started or watched.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.player.WatchMark
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * A poster with its title and [meta] line. [section] draws the "see all" art instead of an image,
 * [isAction] a plain action tile (no artwork); [mark] and [progress] show how far it was watched.
 */
@Composable
fun NavPoster(
    title: String,
    meta: String?,
    url: String?,
    onClick: () -> Unit,
    focused: Boolean,
    width: Dp = HomeCardSizes.posterWidthDp.dp,
    mark: WatchMark = WatchMark.None,
    progress: Float = 0f,
    section: SeeMoreSection? = null,
    isAction: Boolean = false,
    artworkFallbacks: List<String> = emptyList(),
) {
    val q = LocalQ.current
    Column(Modifier.width(width)) {
        NavHighlightBox(selected = false, focused = focused, onClick = onClick, modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f), cornerRadius = q.cardRadius) {
            Box(Modifier.fillMaxSize().padding(if (focused) q.outlineWidth else 0.dp)) {
                when {
                    section != null -> SeeMorePosterArt(section, Modifier.fillMaxSize())
                    isAction -> ActionArt(title)
                    else -> Artwork(url, title, Modifier.fillMaxSize(), fallbackUrls = artworkFallbacks)
                }
                WatchBadge(mark, Modifier.align(Alignment.TopEnd).padding(5.dp))
                if (progress > 0f) ProgressStrip(progress, Modifier.align(Alignment.BottomStart))
            }
        }
        CardLines(title, meta)
    }
}

/**
 * A 16:9 tile: a channel logo fitted inside ([isChannel]) or programme art filling it, its title and
 * [subtitle] below. [isAction] draws a plain action tile.
 */
@Composable
fun NavLandscape(
    title: String,
    subtitle: String?,
    logo: String?,
    onClick: () -> Unit,
    active: Boolean,
    width: Dp = HomeCardSizes.landscapeWidthDp.dp,
    isChannel: Boolean = false,
    isAction: Boolean = false,
) {
    val q = LocalQ.current
    Column(Modifier.width(width)) {
        NavHighlightBox(selected = false, focused = active, onClick = onClick, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f), cornerRadius = q.cardRadius) {
            Box(Modifier.fillMaxSize().background(q.card)) {
                if (isAction) {
                    ActionArt(title)
                } else {
                    Artwork(
                        logo,
                        title,
                        if (isChannel) Modifier.fillMaxSize().padding(18.dp) else Modifier.fillMaxSize(),
                        fit = isChannel && !LiveTileArt.cropNotLetterbox,
                        transparent = isChannel,
                    )
                }
            }
        }
        CardLines(title, subtitle)
    }
}

/** A round mark in a poster's corner: a dot while a title is under way, a tick once watched. */
@Composable
fun WatchBadge(mark: WatchMark, modifier: Modifier = Modifier) {
    if (mark == WatchMark.None) return
    val q = LocalQ.current
    Box(modifier.size(16.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        if (mark == WatchMark.Watched) {
            Text("\u2713", color = q.success, fontSize = 10.sp, fontFamily = outfit)
        } else {
            Box(Modifier.size(6.dp).clip(CircleShape).background(q.success))
        }
    }
}

@Composable
private fun ActionArt(title: String) {
    val q = LocalQ.current
    Box(Modifier.fillMaxSize().background(q.card), contentAlignment = Alignment.Center) {
        Text(title, Modifier.padding(6.dp), color = q.ice, fontSize = 12.sp, fontFamily = outfit, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ProgressStrip(fraction: Float, modifier: Modifier) {
    Box(modifier.fillMaxWidth().height(3.dp).background(Color(0x99000000))) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(3.dp).background(LocalQ.current.success))
    }
}

@Composable
private fun CardLines(title: String, sub: String?) {
    val q = LocalQ.current
    Text(title, Modifier.padding(top = 6.dp), color = q.text, fontSize = 13.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
    if (!sub.isNullOrBlank()) {
        Text(sub, color = q.muted, fontSize = 11.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
