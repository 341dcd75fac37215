/*
 * Builds the My List screen's pieces: a heading, a toolbar of text actions, chips, a horizontal
 * rail of cards and the 2:3 tiles drawn inside it. Selection comes from a shared NavState. An
 * action or card is highlighted when the pane is Content, rowIndex equals the row passed in, and
 * itemIndex equals the entry's index. Row indices count the leading management entries first, so
 * the rail hands its tile lambda managementCount plus the card's position. The rail moves focus
 * into view only when lists do not follow the finger, and rememberRecordingPoster resolves poster
 * paths off the main thread.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.snapshotFlow
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * A title and a muted subtitle on one line, inset 20dp on each side to match the rail's content
 * padding below.
 */
@Composable
internal fun MyListHeading(title: String, subtitle: String) {
    val tokens = LocalQ.current
    // Names the rail below it; the subtitle takes the remaining width.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title has no weight, so the Row measures it first at its natural width and gives the
        // weighted subtitle only what is left.
        Text(
            title,
            color = tokens.text,
            fontSize = 20.sp,
            fontFamily = outfit,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            subtitle,
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            color = tokens.muted,
            fontSize = 11.sp,
            fontFamily = outfit,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Each action is a focus target whose item index in this row is its position in actions, so the
 * first label matches itemIndex 0. onSelect receives that same index.
 */
@Composable
internal fun MyListToolbar(
    title: String,
    subtitle: String,
    actions: List<String>,
    nav: NavState,
    row: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    val tokens = LocalQ.current
    // The 20dp side inset lines the toolbar up with the headings and the rail's content padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is weighted inside its own row, so a long title is cut to one line with an
            // ellipsis instead of wrapping.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = tokens.text,
                fontSize = 20.sp,
                fontFamily = outfit,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // forEachIndexed yields the index first, named action here. It serves both as the
            // itemIndex compared against nav and as the value passed to onSelect.
            actions.forEachIndexed { action, label ->
                val selected = nav.pane == NavPane.Content &&
                    nav.rowIndex == row &&
                    nav.itemIndex == action

                // The outer box gives every action a touch and click area at least 40dp high,
                // while the visible pill inside stays 26dp.
                Box(
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .navClickable({ onSelect(action) }),
                    contentAlignment = Alignment.Center,
                ) {
                    // A selected action gets ice at 8% alpha behind it; every other action gets a
                    // transparent fill.
                    Box(
                        modifier = Modifier
                            .height(26.dp)
                            .background(if (selected) tokens.ice.copy(alpha = 0.08f) else Color.Transparent, RoundedCornerShape(5.dp))
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Selection changes only colour and weight; the 12sp size stays the same
                        // for every label.
                        Text(
                            label,
                            color = if (selected) tokens.ice else tokens.muted,
                            fontSize = 12.sp,
                            fontFamily = outfit,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        // Flat toolbar: selected action is text-emphasis plus a subtle pill, never a solid background fill.
        Text(
            subtitle,
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
            color = tokens.muted,
            fontSize = 11.sp,
            fontFamily = outfit,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

    }
}

/**
 * A 40dp-high chip that grows with its title from 72dp up to 240dp, with longer titles cut by an
 * ellipsis. NavHighlightBox handles the highlight and clicks, and the long press is optional.
 */
@Composable
internal fun MyListChip(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val tokens = LocalQ.current
    NavHighlightBox(
        false,
        selected,
        onClick,
        Modifier
            .height(40.dp)
            .widthIn(min = 72.dp, max = 240.dp),
        tokens.cardRadius,
        onLongClick,
    ) {
        // The inner minimum width of 72dp keeps the 90% card fill covering the chip's full minimum
        // width even for a very short title.
        Box(
            Modifier
                .fillMaxHeight()
                .widthIn(min = 72.dp)
                .background(tokens.card.copy(alpha = 0.9f))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                title,
                color = tokens.text,
                fontSize = 12.sp,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * ids holds the whole row, including the leading management entries, but only the entries after
 * them become cards. Tiles are called with the row index, so with managementCount 2 the first card
 * gets tile(2). By default managementCount comes from MyListNavigation.actionCount for this row.
 */
@Composable
internal fun MyListRail(
    nav: NavState,
    row: Int,
    ids: List<String>,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
    depositTag: String? = null,
    /** Leading entries that are Add/Edit buttons, not cards. */
    managementCount: Int = MyListNavigation.actionCount(row),
    tile: @Composable (Int) -> Unit,
) {
    // The add/edit buttons are part of the row but not of the rail: they
    // render before the rail with their own focus; the rail renders the
    // entries and nothing else.
    val cards = remember(ids, managementCount) { ids.drop(managementCount) }
    // This is true only when itemIndex is at or past managementCount, so focus resting on an add
    // or edit button never scrolls the rail.
    val focused = nav.pane == NavPane.Content &&
        nav.rowIndex == row &&
        nav.itemIndex >= managementCount

    // When lists follow the finger, touch scrolls the rail and focus does not.
    val followFinger = listsFollowFinger()

    // Keeps the focused card in view as focus moves along the rail.
    LaunchedEffect(followFinger, focused, nav.itemIndex, cards) {
        // The effect is relaunched whenever the focused index or the cards change, and the
        // previous run is cancelled. Under finger-following input it returns at once and leaves
        // the scroll position to the user.
        if (followFinger) return@LaunchedEffect
        // An empty rail draws no LazyRow, so there is nothing to scroll.
        if (!focused || cards.isEmpty()) return@LaunchedEffect

        // A rail that is still measuring must not be told where focus is.
        snapshotFlow { listState.layoutInfo }.first { it.totalItemsCount == cards.size }
        // This is read only after the flow above has seen the list report exactly cards.size
        // items, so the visible items describe the current cards.
        val layoutInfo = listState.layoutInfo
        // follow works in card indices, so the row's itemIndex is shifted back by managementCount:
        // itemIndex 5 with 2 buttons is card 3. It receives the index, offset and size of each
        // visible item plus the viewport bounds. A null result means no scroll is made.
        val target = MyListScroll.follow(
            nav.itemIndex - managementCount,
            layoutInfo.visibleItemsInfo.map {
                MyListScroll.Item(it.index, it.offset, it.size)
            },
            layoutInfo.viewportStartOffset,
            layoutInfo.viewportEndOffset,
        ) ?: return@LaunchedEffect
        // scrollToItem moves straight to the target's item and pixel offset, with no animation.
        listState.scrollToItem(target.index, target.offset)
    }

    // With no cards, a hint takes the rail's place and uses the caller's modifier with extra
    // padding.
    if (cards.isEmpty()) {
        val tokens = LocalQ.current
        Text(
            "No saved items yet · Use Add above",
            modifier = modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = tokens.muted,
            fontSize = 12.sp,
            fontFamily = outfit,
        )
    } else {
        // This uses the same listState as the effect above, so the scroll position the effect sets
        // is the one drawn here.
        LazyRow(
            state = listState,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            // Only touch input scrolls the rail by hand; otherwise focus drives it.
            userScrollEnabled = listsFollowFinger(),
        ) {
            // Each card is keyed by its id, so an item keeps its state when entries move. Because
            // LazyRow rejects a repeated key, ids must be unique. depositIndex counts cards from 0
            // within the rail.
            items(cards.size, key = { cards[it] }) { depositIndex ->
                Box(
                    modifier = Modifier.then(
                        depositTag?.let { Modifier.nativeTargetAttachment(it, depositIndex) } ?: Modifier,
                    ),
                ) {
                    // Converting back to the row index means tile callers use the same numbering
                    // as nav.itemIndex.
                    tile(managementCount + depositIndex)
                }
            }
        }
    }

    // The 18dp gap below the rail is added whether the hint or the cards were drawn.
    Spacer(Modifier.height(18.dp))
}

/**
 * Live TV's tile: a [MyListFavouritesTile] of kind "TV".
 */
@Composable
internal fun MyListGuideTile(selected: Boolean, onClick: () -> Unit) {
    MyListFavouritesTile(kind = "TV", selected = selected, onClick = onClick)
}

/**
 * A favourites entry tile: 104dp wide, 2:3 artwork with the library badge,
 * title and subtitle below.
 */
@Composable
internal fun MyListFavouritesTile(kind: String, selected: Boolean, onClick: () -> Unit) {
    val tokens = LocalQ.current
    Column(
        modifier = Modifier.width(104.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // At 104dp wide and a 2:3 ratio, the artwork area is 156dp tall, the same shape as
        // MyListTile's artwork.
        NavHighlightBox(
            false,
            selected,
            onClick,
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f),
            tokens.cardRadius,
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(tokens.card),
                contentAlignment = Alignment.Center,
            ) {
                QMark(Modifier.size(64.dp))
                // Only the exact string "TV" gets the MY TV badge. Any other kind, including "tv",
                // gets MY Q.
                val library = if (kind == "TV") "MY TV" else "MY Q"
                Text(
                    library,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                    color = tokens.ice,
                    fontSize = 9.sp,
                    fontFamily = outfit,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The label is built from kind, so kind "TV" reads "View all TV".
            Text(
                "View all $kind",
                modifier = Modifier.height(18.dp),
                color = tokens.text,
                fontSize = 13.sp,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle follows the same exact "TV" test as the badge.
            Text(
                if (kind == "TV") "Favourites · Guide" else "Favourites",
                modifier = Modifier.height(18.dp),
                color = tokens.muted,
                fontSize = 11.sp,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing space of at least 16dp matches MyListTile's footer row, so both tile types
        // end at the same height in a rail.
        Spacer(Modifier.heightIn(min = 16.dp))
    }
}

/**
 * Resolves the poster for a recording on the IO dispatcher; null until it
 * is resolved. Resolves again when the id, path or fingerprint change.
 */
@Composable
internal fun rememberRecordingPoster(
    id: String,
    path: String,
    fingerprint: Long,
): String? {
    // The context is captured here because recordingPoster runs outside composition and needs it.
    val context = LocalContext.current
    // The remembered state starts over as null when id or fingerprint changes, so the previous
    // recording's poster is not shown while the new one is resolved.
    var poster by remember(id, fingerprint) { mutableStateOf<String?>(null) }
    LaunchedEffect(id, path, fingerprint) {
        // The lookup runs on the IO dispatcher. If a key changes mid-way the effect is cancelled,
        // so the cancelled run never assigns its result. The assignment triggers recomposition of
        // callers that read the return value.
        poster = withContext(Dispatchers.IO) { recordingPoster(context, id, path) }
    }
    return poster
}

/**
 * The caller sets the tile's width. Below the 2:3 artwork sit a title and a subtitle in fixed 18dp
 * rows, then a footer row that is always present. Because of this, tiles with and without a footer
 * keep the same height.
 */
@Composable
internal fun MyListTile(
    title: String,
    kicker: String,
    subtitle: String,
    selected: Boolean,
    width: Dp,
    logo: String? = null,
    footer: String? = null,
    /**
     * The logo is a portrait poster and fills the tile, cropped, instead of
     * sitting padded inside it.
     */
    poster: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val tokens = LocalQ.current
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavHighlightBox(
            false,
            selected,
            onClick,
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f),
            tokens.cardRadius,
            onLongClick,
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(tokens.card),
                contentAlignment = Alignment.Center,
            ) {
                // A null or blank logo falls back to the title's first two characters in upper
                // case. For example "news" shows "NE", a one-character title shows one letter, and
                // an empty title shows nothing.
                if (logo.isNullOrBlank()) {
                    val initials = title
                        .take(2)
                        .uppercase()
                    Text(
                        initials,
                        color = tokens.text,
                        fontSize = 25.sp,
                        fontFamily = outfit,
                    )
                } else {
                    // A poster is cropped to fill the whole tile. Any other logo is fitted inside
                    // a 10dp inset so that no part of it is cut off.
                    AsyncImage(
                        model = logo,
                        contentDescription = title,
                        modifier = if (poster) {
                            Modifier.fillMaxSize()
                        } else {
                            Modifier
                                .fillMaxSize()
                                .padding(10.dp)
                        },
                        contentScale = if (poster) ContentScale.Crop else ContentScale.Fit,
                    )
                }

                // A poster fills the tile: shade its top so the kicker stays readable.
                if (poster && !logo.isNullOrBlank()) {
                    // A 36dp gradient from 55% black to transparent, drawn only when an image is
                    // actually shown; initials on the plain card need no shade.
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .height(36.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent),
                                ),
                            ),
                    )
                }

                // The kicker is drawn last in the Box, so it sits above the image and the
                // gradient.
                Text(
                    kicker,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                    color = tokens.ice,
                    fontSize = 9.sp,
                    fontFamily = outfit,
                )
            }
        }

        // The 8dp gap matches the favourites tile, so text rows line up across mixed tiles in a
        // rail.
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                modifier = Modifier.height(18.dp),
                color = tokens.text,
                fontSize = 13.sp,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                modifier = Modifier.height(18.dp),
                color = tokens.muted,
                fontSize = 11.sp,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A missing footer becomes an empty string rather than being left out, which keeps the
        // row's minimum 16dp height.
        Text(
            footer ?: "",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 16.dp),
            color = tokens.muted,
            fontSize = 11.sp,
            fontFamily = outfit,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Names a rail card for on-device test tools as "<tag>-<index>", the index counting cards from 0.
private fun Modifier.nativeTargetAttachment(tag: String, index: Int): Modifier = testTag("$tag-$index")
