/*
 * Lays out a browse screen in one of three arrangements chosen by flags: a compact column with a
 * scrolling category strip, a hand-off to GuideScaffold, or a header above a fixed-width category
 * rail beside a middle pane. compact is checked before scaffold, so when both are true the compact
 * layout wins. Every layout puts BrowseHeader with the same home label and callbacks on top. The
 * category rail is either the caller's categoryChrome or a CategoryList built from categories and
 * selectedCategoryId. Selecting a category only calls onSelectCategory with the row's id, so the
 * caller owns the selected id and must pass it back in to move the highlight.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.theme.LocalQ

/**
 * Width shared by the caller's categoryChrome box and the default CategoryList in the side-by-side
 * layout; the compact and scaffold layouts do not use it.
 */
private val CategoryRailWidth = 208.dp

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
            BrowseHeader(homeLabel, onHome, onBack)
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
                            .navClickable { onSelectCategory(row.id) }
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
                        onArrange = onArrange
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
            header = { BrowseHeader(homeLabel, onHome, onBack) }
        )
        // Without this return, the side-by-side column below would be composed as well.
        return
    }
    Column(
        modifier = modifier.fillMaxSize().background(q.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BrowseHeader(homeLabel, onHome, onBack)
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
                    onArrange = onArrange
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
