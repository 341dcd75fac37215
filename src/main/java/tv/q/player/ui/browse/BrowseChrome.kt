/*
 * Builds the category rail rows for live and on-demand browsing: fixed rows come first, then the
 * playlist's categories. For live lists, pinOn drops categories flagged by looksAdult, pinned ids
 * rise to the top with a star, and the rest are sorted.
 */
package tv.q.player.ui.browse

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import tv.q.player.R
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.model.UserList
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.clock.PageClock
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.FindImeSession
import tv.q.player.ui.nav.ListCenterLock
import tv.q.player.ui.nav.LocalFindImeSession
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.boundedIndex
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.player.PlaybackNotice
import tv.q.player.ui.player.PlaybackNoticeCard
import tv.q.player.ui.search.VoiceSearchChrome
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.TvDisplay
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

internal fun liveCategories(
    cats: List<Category>, 
    pinnedIds: Set<String>, 
    pinOn: Boolean,
    sort: String = "playlist", // "playlist" / "az" / "used" order
    usedIds: List<String> = emptyList(),
    userLists: List<UserList> = emptyList()
): List<CatRow> {
    // Filtering happens before the pinned split, so a pinned category that looksAdult flags is
    // hidden as well.
    val src = if (pinOn) cats.filterNot { looksAdult(it.name, null) } else cats
    val pinned = src.filter { it.id in pinnedIds }
    var others = src.filter { it.id !in pinnedIds }
    
    // Sort the non-pinned categories
    others = when (sort) {
        "az" -> others.sortedBy { it.name.lowercase() }
        "used" -> {
            // Maps each id to its position in usedIds, so usedIds [b, a] puts b before a. Unused
            // ids get Int.MAX_VALUE and, because sortedBy is stable, keep playlist order at the
            // end.
            val orderedIds = usedIds.withIndex().associate { it.value to it.index }
            others.sortedBy { orderedIds[it.id] ?: Int.MAX_VALUE }
        }
        else -> others // playlist order
    }

    return buildList {
        add(CatRow("ALL", "All"))
        add(CatRow("FAV", "Favourites"))
        pinned.forEach { add(CatRow(it.id, "★ ${it.name}")) }
        others.forEach { add(CatRow(it.id, it.name)) }
    }
}

internal fun vodCategories(
    cats: List<Category>,
    userLists: List<UserList> = emptyList()
): List<CatRow> = buildList {
    add(CatRow("ALL", "All"))
    add(CatRow("FAV", "Favourites"))
    add(CatRow("HISTORY", "History"))
    
    // Add API categories, skipping ids reserved for the fixed rows
    cats.filter { it.id !in setOf("ALL", "FAV", "HISTORY") }.forEach {
        add(CatRow(it.id, it.name))
    }
}

/**
 * The 320dp width includes the Box padding of 12dp start and 8dp end, so the mini content gets
 * 300dp.
 */
val MiniPreviewWidth: Dp = 320.dp
val MiniPreviewHeight: Dp = 180.dp
/**
 * Default only; callers override it through `railWidth`. Also the width shared by the caller's
 * categoryChrome box and the default CategoryList in NavThreePane's side-by-side layout; the
 * compact and scaffold layouts do not use it.
 */
val CategoryRailWidth: Dp = 208.dp

/*
 * Lays out the browse screens as a fixed-height top band and a bottom band that fills the
 * remaining height, all on the theme's background colour. The top band holds a fixed-width mini
 * preview zone and a flexible column; the bottom band holds the category rail and a flexible body.
 * Each slot lambda is called exactly once inside its zone. Whether `above` is shown depends on
 * `BrowseTop.findAboveMini()` at each recomposition.
 */

/**
 * Shared layout of the browse screens: a top row with the mini preview beside
 * the info panel, then a row with the category rail beside the body.
 *
 * The screens supply the content; this only positions it. The mini preview is
 * centered in its zone, every other zone aligns its content to top-start.
 */
@Composable
fun GuideScaffold(
    mini: @Composable () -> Unit,
    info: @Composable () -> Unit,
    categories: @Composable () -> Unit,
    body: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    railWidth: Dp = CategoryRailWidth,
    /**
     * Optional content placed above the info panel. Not shown when
     * [BrowseTop.findAboveMini] returns true.
     */
    above: (@Composable () -> Unit)? = null,
) {
    val q = LocalQ.current
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(q.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row: mini preview on the left, optional extra zone and info panel on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(BrowseTop.miniRowHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.width(MiniPreviewWidth).fillMaxHeight().padding(start = 12.dp, top = 4.dp, end = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                mini()
            }
            // weight(1f) gives this column whatever width remains after the 320dp preview zone.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(top = 4.dp, end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!BrowseTop.findAboveMini() && above != null) above()
                // Because of weight(1f), the info panel gets only the height left after `above` is
                // measured, so a taller `above` shrinks the info area.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    info()
                }
            }
        }

        // weight(1f) gives this row all the height below the fixed `BrowseTop.miniRowHeight` top
        // band.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.width(railWidth).fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                categories()
            }
            // The body takes the width remaining after `railWidth`, so widening the rail narrows
            // the body.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                body()
            }
        }
    }
}

/**
 * GuideScaffold as NavThreePane's scaffold layout calls it: the header on top, then the flow chrome
 * as the mini zone, the listings as the info zone, the rail and the player pane below.
 */
@Composable
fun GuideScaffold(
    flow: @Composable () -> Unit,
    listings: @Composable () -> Unit,
    rail: @Composable () -> Unit,
    playerPane: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
) {
    Column(modifier.fillMaxSize()) {
        header()
        GuideScaffold(mini = flow, info = listings, categories = rail, body = playerPane, modifier = Modifier.weight(1f))
    }
}

/**
 * GuideScaffold as the guide grid calls it: video preview, programme detail, categories and the
 * channel grid in the four zones, with the footer under them.
 */
@Composable
fun GuideScaffold(
    video: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    categories: @Composable () -> Unit,
    channels: @Composable () -> Unit,
    footer: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    categoryWidth: Dp = CategoryRailWidth,
) {
    Column(modifier.fillMaxSize()) {
        GuideScaffold(mini = video, info = detail, categories = categories, body = channels, modifier = Modifier.weight(1f), railWidth = categoryWidth)
        footer()
    }
}

/*
 * Lays out a browse screen in one of three arrangements chosen by flags: a compact column with a
 * scrolling category strip, a hand-off to GuideScaffold, or a header above a fixed-width category
 * rail beside a middle pane. compact is checked before scaffold, so when both are true the compact
 * layout wins. Every layout puts BrowseHeader with the same home label and callbacks on top. The
 * category rail is either the caller's categoryChrome or a CategoryList built from categories and
 * selectedCategoryId. Selecting a category only calls onSelectCategory with the row's id, so the
 * caller owns the selected id and must pass it back in to move the highlight.
 */

@Composable
fun NavThreePane(
    categories: List<CatRow>,
    selectedCategoryId: String,
    nav: NavState,
    onSelectCategory: (String) -> Unit,
    onHome: () -> Unit,
    middle: @Composable () -> Unit,
    chrome: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    scaffold: Boolean = false,
    homeLabel: String = "Back",
    extra: Boolean = false,
    onArrange: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    listings: (@Composable () -> Unit)? = null,
    categoryChrome: (@Composable () -> Unit)? = null,
    compact: Boolean = false
) {
    // Theme colours: bg fills the panes, and in compact mode ice marks the selected category while
    // muted marks the rest.
    val q = LocalQ.current
    // Compact: the categories become a horizontally scrolling strip above the
    // middle pane instead of a fixed left column.
    if (compact) {
        Column(
            modifier = modifier.fillMaxSize().background(q.bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BrowseHeader(homeLabel, onHome)
            // Because the strip scrolls horizontally, any number of categories stays on one line,
            // and its height follows the tallest label.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (row in categories) {
                    // Highlighting is by id equality, so a selectedCategoryId that matches no row
                    // leaves every label muted.
                    val color = if (row.id == selectedCategoryId) q.ice else q.muted
                    // navClickable sits outside the padding modifier, so the click target includes
                    // the 8 by 6 dp padding around each name.
                    Text(
                        text = row.name,
                        modifier = Modifier
                            .navClickable(onClick = { onSelectCategory(row.id) })
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = color
                    )
                }
            }
            // The middle pane takes the remaining height; listings are not
            // shown in this layout.
            Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp)) {
                middle()
            }
        }
        // Returning here keeps the scaffold and side-by-side layouts from also being composed.
        return
    }
    // Scaffold layout: flow chrome, listings, category rail, player pane and
    // header are handed to GuideScaffold.
    if (scaffold) {
        // The listings slot is always passed as a lambda that draws nothing when listings is null,
        // so GuideScaffold never gets a null slot. The chrome slot is only drawn in this layout.
        GuideScaffold(
            flow = chrome,
            listings = {
                if (listings != null) listings()
            },
            rail = {
                if (categoryChrome != null) {
                    // A caller-supplied categoryChrome replaces the default list and takes
                    // whatever size GuideScaffold gives the rail slot.
                    categoryChrome()
                } else {
                    CategoryList(
                        categories, selectedCategoryId, nav, onSelectCategory, onHome,
                        homeLabel = homeLabel,
                        modifier = Modifier.fillMaxSize().background(q.bg),
                        onHomeLongPress = onArrange
                    )
                }
            },
            playerPane = {
                Box(modifier = Modifier.fillMaxSize().padding(start = 4.dp, top = 2.dp, end = 4.dp)) {
                    // Middle content is inset 4 dp on the sides and 2 dp on top, with no bottom
                    // padding.
                    middle()
                }
            },
            modifier = modifier,
            header = { BrowseHeader(homeLabel, onHome) }
        )
        // Without this return, the side-by-side column below would be composed as well.
        return
    }
    Column(
        modifier = modifier.fillMaxSize().background(q.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BrowseHeader(homeLabel, onHome)
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            if (categoryChrome != null) {
                // The custom rail is boxed to CategoryRailWidth, so it takes the same space as the
                // default list.
                Box(modifier = Modifier.width(CategoryRailWidth).fillMaxHeight()) { categoryChrome() }
            } else {
                CategoryList(
                    categories, selectedCategoryId, nav, onSelectCategory, onHome,
                    homeLabel = homeLabel,
                    modifier = Modifier.fillMaxHeight().width(CategoryRailWidth).background(q.bg),
                    onHomeLongPress = onArrange
                )
            }
            // Listings are measured first; the middle pane then takes the
            // remaining height.
            Column(
                modifier = Modifier.fillMaxHeight().weight(1f).background(q.bg).padding(start = 4.dp, top = 4.dp, end = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) { middle() }
                // When listings is null, the middle pane fills the full height of this column.
                if (listings != null) { listings() }
            }
        }
    }
}

/*
 * Draws a TV category rail: a muted header that can trigger the optional long-press home action,
 * and a lazy list of category rows reporting clicks by id through onSelect. Selection comes from
 * selectedId, and focus comes from the shared NavState. While the Categories pane is active and
 * finger scrolling is off, an effect keeps the focused row visible.
 */
/** Vertical categories column — "CATEGORIES" label and a scrollable list. */
@Composable
fun CategoryList(
    categories: List<CatRow>, selectedId: String, nav: NavState,
    onSelect: (String) -> Unit, onHome: () -> Unit, homeLabel: String,
    modifier: Modifier = Modifier, onHomeLongPress: (() -> Unit)? = null,
) {
    val t = localQ.current
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    val followCat = tv.q.player.ui.input.listsFollowFinger()
    val catActive = nav.pane == NavPane.Categories
    // Keep the focused category in view while the rail is active and not finger-scrolled.
    LaunchedEffect(followCat, catActive, nav.categoryIndex, categories.size) {
        // The list is left alone when finger scrolling is on, when another pane has focus, or when
        // there is nothing to scroll to.
        if (followCat || !catActive || categories.isEmpty()) return@LaunchedEffect
        // A negative focus index is clamped, so -1 scrolls as if row 0 were focused.
        val target = nav.categoryIndex.coerceAtLeast(0)
        // The first row to show is computed from the focused index, a seven-row window and the
        // list size.
        val first = ListCenterLock.firstVisible(target, 7, categories.size)
        // Any exception from scrollToItem is discarded, so the effect simply ends.
        runCatching {listState.scrollToItem(first)}
    }
    Column(modifier = modifier.padding(start = 8.dp, top = 2.dp, end = 2.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "CATEGORIES",
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                .navClickable({ onHomeLongPress?.invoke() }, onHomeLongPress),
            color = t.muted, fontSize = 11.sp, fontFamily = outfit, letterSpacing = 2.sp)
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            userScrollEnabled = tv.q.player.ui.input.listsFollowFinger(),
        ) {
            // Rows are keyed by category id, so duplicate ids make LazyColumn throw.
            itemsIndexed(categories, key = { _, cat -> cat.id }) { i, cat ->
                val selected = cat.id == selectedId
                // The focus highlight only shows while the rail is the active pane, but the
                // selection highlight stays.
                val focused = catActive && nav.categoryIndex == i
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)
                        .navClickable({ onSelect(cat.id) }, null),
                ) {
                    Text(text = cat.name, fontSize = 11.sp, color = if (selected || focused) t.brand else t.muted)
                }
            }
        }
    }
}

/*
 * Shows a group's channels as a lazy column, or a notice when the group is empty. Centering runs
 * in a LaunchedEffect keyed on the input mode, the active pane, the nav item index and the list
 * size, so it runs again whenever focus moves or the list changes. Each row is drawn by
 * ChannelIndexItem with the shared nav state, selection flag and callbacks.
 */
// Lists the channels of a group, keeps the focused channel in view and
// reports presses.
@Composable
fun ChannelIndexList(
    channels: List<Channel>,
    nowById: Map<String, NowNext>,
    groupKey: String?,
    nav: NavState,
    onPlay: (Channel) -> Unit,
    selected: Boolean = false,
    onSelect: ((Channel) -> Unit)? = null,
) {
    val tokens = LocalQ.current
    // An empty group returns here, before any list state or scroll effect is set up.
    if (channels.isEmpty()) {
        Text(
            "No channels in this group.",
            color = tokens.muted,
            fontFamily = Outfit,
            modifier = Modifier.padding(24.dp),
        )
        return
    }
    val listState = rememberLazyListState()
    val nowPane = nav.pane == NavPane.Content
    // Keep the focused row centered.
    // Skip D-pad centering while lists follow the finger.
    val fingerScroll = listsFollowFinger()
    // A change in any key cancels the running scroll and starts a new one.
    LaunchedEffect(fingerScroll, nowPane, nav.itemIndex, channels.size) {
        if (fingerScroll) return@LaunchedEffect
        if (!nowPane || channels.isEmpty()) return@LaunchedEffect
        // A null from boundedIndex ends the effect with no scroll.
        val idx = boundedIndex(nav.itemIndex, channels.size) ?: return@LaunchedEffect
        // The scroll target is the first visible row computed from idx, not idx itself.
        val firstVisible = ListCenterLock.firstVisible(
            idx, 6, channels.size)
        // Any exception from scrollToItem is swallowed, so the list stays where it was.
        runCatching { listState.scrollToItem(firstVisible) }
    }
    // Touch scrolling only when lists follow the finger.
    LazyColumn(
        state = listState,
        userScrollEnabled = listsFollowFinger(),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Rows are keyed by channel id, so ids must be unique within the group.
        itemsIndexed(channels, key = { _, it -> it.id }) { i, ch ->
            ChannelIndexItem(
                channels, nowById, nowPane, nav, groupKey, onSelect, onPlay, selected, tokens, i,
            )
        }
    }
}

/** One row of ChannelIndexList: the channel's live body in a highlight box; OK plays it, a long press selects it. */
@Composable
private fun ChannelIndexItem(
    channels: List<Channel>, nowById: Map<String, NowNext>, nowPane: Boolean, nav: NavState,
    groupKey: String?, onSelect: ((Channel) -> Unit)?, onPlay: (Channel) -> Unit, selected: Boolean,
    tokens: QTokens, i: Int,
) {
    val ch = channels[i]
    val focused = nowPane && nav.itemIndex == i
    NavHighlightBox(
        selected = selected && focused,
        focused = focused,
        onClick = remember(onPlay, ch) { ChannelIndexPlay(onPlay, ch) },
        onLongClick = onSelect?.let { handler -> remember(handler, ch) { ChannelIndexSelect(handler, ch) } },
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
    ) {
        LiveChannelBody(ch, nowById[ch.id] ?: NowNext(null, null))
    }
}

/*
 * Draws one live-channel row: a square logo tile, then the channel name with a progress bar, then
 * the current and next programme titles. The name and titles columns split the width left after
 * the tile and spacers in a 1.1 to 1.4 ratio. Colours come from the LocalQ theme, so the row
 * follows whichever palette is provided above it.
 */
/**
 * The live top row: the channel logo + name + a progress bar and the current/next titles.
 */
@Composable internal fun LiveChannelBody(channel: Channel, next: NowNext) {
    // Read once per composition; supplies the text, muted and ice colours used below.
    val q = LocalQ.current
    val now = next.now
    val later = next.next
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // channel tile
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(6.dp))) {
            // The logo fills the 42dp tile, and the parent's rounded clip trims its corners.
            Artwork(channel.logo, channel.name, Modifier.fillMaxSize(), fit = true)
        }
        Spacer(Modifier.width(10.dp))
        // name + progress
        Column(Modifier.weight(1.1f)) {
            Text(channel.name, color = q.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The progress bar appears only when a current programme exists; otherwise the column
            // holds just the name.
            if (now != null) {
                Spacer(Modifier.height(6.dp))
                // A 3dp translucent track spans the column's full width, so the filled part always
                // shows against it.
                Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x33FFFFFF))) {
                    // The fill width is a fraction of the track, so a progress of 0.25 colours a
                    // quarter of it.
                    Box(Modifier.fillMaxWidth(now.progress()).height(3.dp).background(q.ice))
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // now / next (two lines)
        Column(Modifier.weight(1.4f)) {
            // With no current programme the first line reads "Live".
            Text(now?.title ?: "Live", color = q.text, fontSize = 13.sp, fontFamily = outfit,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no next programme the second line is empty text rather than being removed.
            Text(later?.let { "Next  " + it.title } ?: "", color = q.muted, fontSize = 12.sp, fontFamily = outfit,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/*
 * Draws one guide row for a channel: a rounded logo tile, the channel name, and two columns giving
 * the current and following programme titles. Colours come from the LocalQ theme tokens, and
 * highlighted switches the name to the ice accent.
 */
@Composable
internal fun GuideNowNextRow(channel: Channel, next: NowNext, highlighted: Boolean) {
    val tk = LocalQ.current
    // Logo and spacers take fixed width first; the rest splits by weights 1 : 1.2 : 1.2, so the
    // name gets about 29% and each title column about 35%.
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(6.dp))) {
            Artwork(url = channel.logo, label = channel.name, modifier = Modifier.fillMaxSize(), showLabel = true)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            channel.name, modifier = Modifier.weight(1f),
            color = if (highlighted) tk.ice else tk.text,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1.2f)) {
            Text("NOW", color = tk.ice, fontSize = 10.sp, fontFamily = outfit, letterSpacing = 1.5.sp)
            // A null now entry shows "Live", not a blank cell.
            Text(next.now?.title ?: "Live", color = tk.text, fontSize = 13.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1.2f)) {
            Text("NEXT", color = tk.muted, fontSize = 10.sp, fontFamily = outfit, letterSpacing = 1.5.sp)
            // A null next entry shows a dash in the same muted colour as its label.
            Text(next.next?.title ?: "—", color = tk.muted, fontSize = 13.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/*
 * Draws a live channel preview tile by stacking layers in one highlightable box: the session's
 * player surface, then either a brand splash or an artwork-and-title fallback, then a notice card
 * and a mute badge. MiniPreview reads the session's preview state and bases every layer choice on
 * that snapshot plus its own flags, so the tile recomposes whenever playback state changes. The
 * brand decision goes to IdlePreviewPolicy, a pure boolean function, while the fallback decision
 * stays inline.
 */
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
        selected = false,
        focused = highlighted,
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
                    compact = useTextureView,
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

/*
 * Shows a playback session's Media3 player inside Compose by wrapping a PlayerView in AndroidView.
 * The factory builds the view once and attaches the session's player. The update callback
 * reattaches the player if the session changes, and release detaches it, so a dropped view never
 * keeps a player.
 */
/**
 * Shows the [session]'s player in a [PlayerView]. When [compact] is set the
 * view is inflated from the mini-player layout; otherwise a plain view without
 * controller is created.
 */
@Composable
internal fun SessionPlayerView(
    session: PlaybackSession,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The factory lambda is rebuilt only when the session or the compact flag changes.
    val factory = remember(session, compact) {
        { ctx: Context ->
            val view = if (compact) {
                (LayoutInflater.from(ctx).inflate(R.layout.q_mini_player, null) as PlayerView)
            } else {
                PlayerView(ctx).apply {
                    useController = false
                    // RESIZE_MODE_ZOOM fills the frame and crops the video; RESIZE_MODE_FIT shows
                    // the whole video and letterboxes it.
                    resizeMode = if (TvDisplay.miniFillsFrame()) {
                        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    } else {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }
            }.apply {
                player = session.player
                // PlayerView must not hold focus; focus stays with the
                // surrounding surface.
                isFocusable = false
                isFocusableInTouchMode = false
                // This also keeps child views, such as controls in the inflated layout, from
                // taking focus.
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // A view inflated with a null parent gets no layout params, so it is sized here to
                // fill the AndroidView's bounds.
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            view
        }
    }
    // Detach the player when the view is released.
    val reset: (PlayerView) -> Unit = remember { { it.player = null } }
    // The player is assigned only when it differs, so recompositions with the same session leave
    // the view untouched.
    val update: (PlayerView) -> Unit = remember(session) {
        { view -> if (view.player != session.player) view.player = session.player }
    }
    AndroidView(
        factory = factory,
        modifier = modifier,
        onRelease = reset,
        update = update
    )
}

/*
 * Builds the shared header for browse pages and offers two helpers that hide or show the soft
 * keyboard for an Android view. BrowseHeader lays out one row (brand mark, optional badge, title
 * slot, optional trailing content, clock) above an optional updating notice. Both keyboard helpers
 * get the InputMethodManager from the view's context and do nothing if no manager comes back.
 */
/** Header row of browse pages: brand mark, optional badge, title slot, trailing content and clock,
 *  with an optional "guide updating" notice below. */
@Composable
fun BrowseHeader(
    homeLabel: String,
    onHome: () -> Unit,
    title: @Composable (() -> Unit)? = null,
    updating: Boolean = false,
    trailing: @Composable (() -> Unit)? = null,
    badge: @Composable (() -> Unit)? = null,
) {
    // Theme values are read here; only the notice colour below uses them.
    val q = LocalQ.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 44dp minimum height keeps the row from shrinking when badge and title are absent.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Top alignment overrides the row's vertical centering for the mark alone.
            QMark(
                Modifier
                    .align(Alignment.Top)
                    .padding(top = 4.dp, end = 10.dp)
                    .size(32.dp)
            )
            // With a badge, badge and title boxes both weigh 1f and split the free width equally;
            // without one, the title gets all of it.
            if (badge != null) {
                Box(
                    Modifier
                        .weight(1f)
                        .padding(start = 8.dp, end = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) { badge() }
            }
            // This box is emitted even with a null title, so its weight still pushes trailing
            // content and the clock to the end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (title != null) title()
            }
            // Trailing content comes before the clock, so the clock is always the last item.
            if (trailing != null) trailing()
            HeaderClock()
        }
        // The notice sits under the row, inside the column, only while updating is true.
        if (updating) {
            Text(
                "Guide updating…",
                color = q.ice,
                fontSize = 12.sp,
                fontFamily = outfit,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/** Time-of-day readout at the end of page headers. */
@Composable
private fun HeaderClock() {
    PageClock(Modifier.padding(start = 10.dp))
}

/** Hides the soft keyboard anchored at [view]. */
fun hideImeOnView(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** Show the soft keyboard anchored at [view]. */
fun showImeOnView(view: View) {
    // The view is made focusable in both modes before the keyboard is requested for it.
    view.isFocusable = true
    view.isFocusableInTouchMode = true
    // The suppression covers deprecation warnings on the call below.
    @Suppress("DEPRECATION")
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/*
 * Draws a microphone icon in Compose from a few circles and lines, with every measure scaled from
 * the canvas size so its shape holds at any pixel density. The listening flag picks the filled or
 * outlined capsule and also selects the accessibility text from VoiceSearchChrome.
 */
/** Microphone glyph for the voice-search button, drawn at 22dp. The capsule is filled
 *  solid while [listening] and outlined with horizontal grille strokes otherwise. */
@Composable
fun VoiceMicIcon(color: Color, listening: Boolean, modifier: Modifier = Modifier) {
    // The Canvas describes itself so accessibility services can announce the icon.
    val description = VoiceSearchChrome.contentDescription(listening)
    Canvas(
        modifier
            .size(22.dp)
            .semantics { contentDescription = description },
    ) {
        val s = size.width
        val h = size.height
        // Stroke is a tenth of the width with a 2px floor: a 22px canvas gets 2.2px, while a 15px
        // canvas gets 2px rather than 1.5px.
        val stroke = (s * 0.10f).coerceAtLeast(2f)
        val stroked = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val cx = s / 2f
        val capsule = s * 0.28f
        val mid = h * 0.36f

        // Mic capsule: a ring, solid when recording.
        drawCircle(
            color = color,
            radius = capsule,
            center = Offset(cx, mid),
            style = if (listening) Fill else stroked,
        )

        // Grille lines across the capsule, drawn only while idle.
        if (!listening) {
            // Three horizontal strokes, the outer two slightly shorter.
            for (arc in -1..1) {
                // The three rows sit at the capsule's centre and 0.32 capsule radii above and
                // below it.
                val y = mid + arc * capsule * 0.32f
                // The middle line reaches 0.42 of the radius each side and the outer two reach
                // 0.36, so all three stay inside the ring.
                val reach = capsule * (0.42f - abs(arc) * 0.06f)
                drawLine(
                    color,
                    start = Offset(cx, y).copy(x = cx - reach),
                    end = Offset(cx + reach, y),
                    strokeWidth = stroke * 0.7f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // Stem from the capsule's foot down to the stand.
        val bottom = mid + capsule
        // At 22px the stem runs from 14.08 to 18.04. Its round cap carries it to about 19.1, which
        // overlaps the foot dot centred at 19.36, so the stand reads as one piece.
        val standY = h * 0.82f
        drawLine(
            color,
            start = Offset(cx, bottom),
            end = Offset(cx, standY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // Stand foot: a small dot below the stem.
        drawCircle(color, radius = s * 0.07f, center = Offset(cx, h * 0.88f))
    }
}

/*
 * Draws a 44dp search row of a field box and a mic box, and routes every keyboard request through
 * the held FindEditText. The caller drives the keyboard through parameters: raising requestIme
 * opens it, and editing turning false closes it while the shared FindImeSession reports an active
 * editor.
 */
/**
 * Compact search pill: a focusable text field box followed by a voice-mic box.
 */
@Composable
fun FindField(query: String, onQuery: (String) -> Unit, active: Boolean, placeholder: String = "Search this list", onMic: (() -> Unit)? = null, enabled: Boolean = true, modifier: Modifier = Modifier,
    editing: Boolean = false, onEditingChange: (Boolean) -> Unit = {}, micFocused: Boolean = false, requestIme: Int = 0, listening: Boolean = false, initialText: String = "") {
    val tokens = LocalQ.current
    val shape = RoundedCornerShape(22.dp)
    // The glyph pixel size follows the display density.
    val glyphPx = LocalDensity.current.run { 14.sp.toPx() }
    // Falls back to a local session when the nav layer provides none.
    val session = LocalFindImeSession.current ?: remember { FindImeSession() }
    // While this is null, openIme and the close step do nothing, and disposal resets it to null.
    val editorHolder = remember { mutableStateOf<FindEditText?>(null) }
    var editor by editorHolder
    // Keep a stable reference to the latest lambdas.
    val currentOnQuery = rememberUpdatedState(onQuery)
    val currentOnEditingChange = rememberUpdatedState(onEditingChange)
    // Clicks and requestIme both go through here, so they behave alike.
    fun openIme() {
        editor?.openIme()
    }
    // A positive request opens the keyboard, also once the editor becomes available.
    LaunchedEffect(requestIme, editor) { if (requestIme > 0) openIme() }
    // Drop the keyboard when edit mode turns off, but only while the editor is active.
    LaunchedEffect(editing) {
        // This also runs on first composition, so a field composed with editing false closes an
        // active editor's keyboard.
        if (!editing) {
            val text = editor
            if (text != null && session.editorActive) text.closeIme()
        }
    }
    // With a constant key, onDispose runs only when the field leaves composition.
    DisposableEffect(Unit) {
        onDispose { editor = null }
    }

    Row(modifier = modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        // With query "" and editing true, the field still draws as selected, and focus shows on
        // the field unless micFocused moves it to the mic.
        NavHighlightBox(selected = query.isNotBlank() || editing, focused = active && !micFocused, onClick = { openIme() },
            modifier = Modifier.weight(1f).fillMaxSize(),
            cornerRadius = 22.dp) { Box { FindFieldContent(tokens, shape, session, currentOnQuery, currentOnEditingChange, query, glyphPx, listening, "", placeholder, editorHolder)(this) } }
        Spacer(Modifier.width(8.dp))
        // When onMic is set, invoke returns a non-null Unit, so the elvis opens the keyboard
        // only when onMic is null; listening marks the mic focused even when inactive.
        NavHighlightBox(selected = listening, focused = (active && micFocused) || listening, onClick = { onMic?.invoke() ?: openIme() },
            cornerRadius = 22.dp) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center) {
                VoiceMicIcon(tokens.ice, listening)
            }
        }
    }
}

/*
 * Draws an "UPCOMING" header with three look-ahead window pills above a horizontal row of
 * programme titles, and offers helpers to reach the open find field. The caller owns the hours,
 * listingIndex and focusedWindow state, and pill and entry clicks go back to it through onWindow
 * and onClick. UpcomingStrip holds the row's scroll state and passes each programme to
 * UpcomingStripEntry, which highlights only the entry at listingIndex.
 */
/** The find field currently on screen. */
private fun findFieldText(state: MutableState<FindEditText?>): FindEditText? = state.value

/** Force the open field's IME back up. */
private fun openFindFieldIme(state: MutableState<FindEditText?>) {
    // The safe call makes this do nothing while no find field is open.
    findFieldText(state)?.openIme()
}

/**
 * Row of upcoming listings with look-ahead window pills; shows a note
 * when the selected window has no listings.
 */
@Composable
fun UpcomingStrip(
    programmes: List<Programme>,
    hours: Int,
    /** Index of the current listing. */
    listingIndex: Int,
    listingsActive: Boolean,
    /** Whether a window pill can show focus. */
    listingsFocusEnabled: Boolean,
    /** Which look-ahead window pill has focus. */
    focusedWindow: Int,
    onWindow: (Int) -> Unit,
    onClick: (Programme) -> Unit,
) {
    val tokens = LocalQ.current
    // Each pair holds a window length in hours and its pill label. A pill is selected when hours
    // equals its first value, and it is focused when its list index equals focusedWindow. For
    // example, hours = 120 selects "5 days", and an hours value not in this list selects no pill.
    val windows = listOf(24 to "24 hours", 120 to "5 days", 168 to "7 days")
    val listState = rememberLazyListState()
    val fingerScroll = listsFollowFinger()
    // Keep the current listing in view unless the list follows the finger.
    LaunchedEffect(fingerScroll, listingsActive, listingIndex, programmes.size) {
        // In finger-scroll mode the user scrolls the row directly, so auto-scrolling would fight
        // them.
        if (fingerScroll) return@LaunchedEffect
        if (!listingsActive || programmes.isEmpty()) return@LaunchedEffect
        // This keeps the target in range. With 5 programmes, listingIndex 9 scrolls to 4 and -1
        // scrolls to 0. The empty case has already returned, so lastIndex is at least 0.
        val target = listingIndex.coerceIn(0, programmes.lastIndex)
        // Any failure from scrollToItem is dropped instead of escaping the effect.
        runCatching { listState.scrollToItem(target) }
    }
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "UPCOMING",
                color = tokens.muted,
                fontSize = 10.sp,
                fontFamily = outfit,
                letterSpacing = 1.6.sp,
            )
            windows.forEachIndexed { index, (h, label) ->
                val selected = hours == h
                // A pill shows focus only when window focus is enabled and its index matches
                // focusedWindow.
                val focused = listingsFocusEnabled && focusedWindow == index
                NavHighlightBox(
                    selected,
                    focused,
                    { onWindow(h) },
                ) {
                    Text(label, color = tokens.muted, fontFamily = outfit, modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
        }
        // The scroll effect also skips empty lists, so listState drives nothing while this note
        // shows.
        if (programmes.isEmpty()) {
            Text("No listings in this window.", color = tokens.muted, fontSize = 12.sp, fontFamily = outfit)
        } else {
            LazyRow(
                Modifier.fillMaxWidth(),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                userScrollEnabled = listsFollowFinger(),
            ) {
                // Items are keyed by programme id, so ids must be unique within the list for
                // LazyRow.
                itemsIndexed(programmes, key = { _, pr -> pr.id }) { index, pr ->
                    UpcomingStripEntry(programmes, listingsActive, listingIndex, onClick, hours, tokens, index, pr)
                }
            }
        }
    }
}

/**
 * Draws one listing as a highlightable title pill that reports its programme when clicked.
 */
@Composable
private fun UpcomingStripEntry(
    programmes: List<Programme>,
    listingsActive: Boolean,
    listingIndex: Int,
    onClick: (Programme) -> Unit,
    hours: Int,
    tokens: QTokens,
    index: Int,
    pr: Programme,
) {
    val selected = index == listingIndex
    // At most one entry is selected, and it shows focus only while the listings row is active.
    val focused = listingsActive && selected
    NavHighlightBox(
        selected,
        focused,
        { onClick(pr) },
    ) {
        Text(pr.title, color = tokens.muted, fontSize = 12.sp, fontFamily = outfit, modifier = Modifier.padding(horizontal = 12.dp))
    }
}

/*
 * Shows what is on the watched channel as a small panel: a label, the channel name, the current
 * programme with its times and a progress bar, then the next title. Times are formatted with
 * SimpleDateFormat in the device's default locale and time zone.
 */
// Start time of a programme, optionally prefixed with the weekday.
internal fun formatProgTime(p: Programme, withDate: Boolean): String =
    SimpleDateFormat(if (withDate) "EEE HH:mm" else "HH:mm", Locale.getDefault()).format(Date(p.startMs))

// Summary of what is on the channel being watched: name, current programme with progress, and the next one.
@Composable
fun WatchingInfo(channel: Channel?, nowNext: NowNext) {
    // The theme colours (ice, text, muted) come from the composition local, so the panel follows
    // whichever palette encloses it.
    val q = localQ.current
    val now = nowNext.now
    val next = nowNext.next
    Column(
        Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ON NOW", color = q.ice, fontSize = 11.sp, fontFamily = Outfit, letterSpacing = 1.8.sp)
        Spacer(Modifier.height(4.dp))
        // With no channel, the fixed "Mini TV" name is shown instead.
        Text(
            channel?.name ?: "Mini TV",
            color = q.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // With no current programme, the time line and progress bar are both left out.
        if (now != null) {
            // A new formatter is built on each recomposition, and its times use the default time
            // zone.
            val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
            Text(
                "Now  ${now.title}   ${tf.format(Date(now.startMs))} – ${tf.format(Date(now.endMs))}",
                color = q.text, fontSize = 13.sp, fontFamily = Outfit, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            // The track is a translucent full-width bar. The inner box takes the share of that
            // width given by now.progress(), so a progress of 0.25 fills a quarter of it with ice.
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x33FFFFFF))) {
                Box(Modifier.fillMaxWidth(now.progress()).height(3.dp).background(q.ice))
            }
        }
        // The next title is shown even when there is no current programme. Its spacer sits inside
        // the check, so no gap is left when next is absent.
        if (next != null) {
            Spacer(Modifier.height(6.dp))
            Text("Next  ${next.title}", color = q.muted, fontSize = 12.sp, fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
