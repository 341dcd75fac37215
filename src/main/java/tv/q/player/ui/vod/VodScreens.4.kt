/*
 * Handles remote-control keys for the video-on-demand grid page and draws a compact scan card for
 * it. The key handlers all read and write the same set of Compose state holders: the filter panel,
 * the open menu and its index, the navigation pane and indexes, and the category order. Each
 * handler does nothing while gridPageFiltersOpen reports the filter panel open. Otherwise it
 * applies a fixed order of precedence: settings move mode first, then an open menu, then search,
 * then the current pane. VodScanStrip is separate and only lays out a HomeScanCard's artwork and
 * text.
 */
package tv.q.player.ui.vod

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideFilterFocus
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.home.HomeScanCard
import tv.q.player.ui.menu.FavouriteMenu
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.reduceMenu
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * Back always returns true, so the key is consumed even when the filter panel swallows it and
 * nothing changes; only the final branch hands control to onBack, leaving the page.
 */
private fun gridPageBackHandler(inSettings: Boolean, searching: Boolean, onBack: () -> Unit, filters: MutableState<Boolean>, rows: List<VodItem>, layout: NavLayout, genres: List<String>, model: VodViewModel, moveScope: CoroutineScope, lastMoveDir: MutableState<Int>, lastMoveAt: MutableState<Long>, lastMoveId: MutableState<String>, moveDir: MutableState<Int>, momentumStreak: MutableState<Int>, nav: MutableState<NavState>, categorySearch: MutableState<String>, categoryExpanded: MutableState<Boolean>, categoryHighlight: MutableState<String?>, moveIndex: MutableState<Int>, favourites: State<List<String>>, actions: VodFilterActions, context: Context, menu: MutableState<List<TvMenuItem>?>): Boolean {
            if (!gridPageFiltersOpen(filters)) {
                if (inSettings) {
                    // In settings, Back ends the category move through gridPageFinishMove rather
                    // than leaving, so the reorder is settled before any navigation.
                    gridPageFinishMove(rows, layout, genres, model, moveScope, lastMoveDir, lastMoveAt, lastMoveId, moveDir, momentumStreak, nav, categorySearch, categoryExpanded, categoryHighlight, moveIndex, filters, favourites, actions, context, false)
                } else if (gridPageMenu(menu) != null) {
                    setGridPageMenu(menu, null)
                } else if (searching) {
                    setGridPageFilterFocus(categoryExpanded, false)
                    // Leaving search clears the expanded-filter flag and moves focus back to the
                    // Categories pane while keeping the rest of the NavState through copy.
                    setGridPageNav(nav, gridPageNav(nav).copy(NavPane.Categories))
                } else if (gridPageNav(nav).pane == NavPane.Find) {
                    // A Back from the Find pane returns to Categories first, so the user reaches
                    // onBack only from the grid or categories.
                    setGridPageNav(nav, gridPageNav(nav).copy(NavPane.Categories))
                }
                else {
                    onBack()
                }
            }
            return true
        }

/**
 * Select uses the same precedence as Back, but its last branch plays the given channel instead of
 * leaving.
 */
private fun gridPageSelectHandler(inSettings: Boolean, searching: Boolean, filters: MutableState<Boolean>, rows: List<VodItem>, layout: NavLayout, genres: List<String>, model: VodViewModel, moveScope: CoroutineScope, lastMoveDir: MutableState<Int>, lastMoveAt: MutableState<Long>, lastMoveId: MutableState<String>, moveDir: MutableState<Int>, momentumStreak: MutableState<Int>, nav: MutableState<NavState>, categorySearch: MutableState<String>, categoryExpanded: MutableState<Boolean>, categoryHighlight: MutableState<String?>, moveIndex: MutableState<Int>, favourites: State<List<String>>, actions: VodFilterActions, context: Context, menu: MutableState<List<TvMenuItem>?>, ch: Channel, onPlay: (PlayArgs) -> Unit) {
            if (!gridPageFiltersOpen(filters)) {
                if (inSettings) {
                    gridPageFinishMove(rows, layout, genres, model, moveScope, lastMoveDir, lastMoveAt, lastMoveId, moveDir, momentumStreak, nav, categorySearch, categoryExpanded, categoryHighlight, moveIndex, filters, favourites, actions, context, false)
                } else if (gridPageMenu(menu) != null) {
                    setGridPageMenu(menu, null)
                } else if (searching) {
                    setGridPageFilterFocus(categoryExpanded, false)
                    setGridPageNav(nav, gridPageNav(nav).copy(NavPane.Categories))
                } else {
                    // Reached only with no settings move, no menu and no search active, so Select
                    // never starts playback while an overlay has focus.
                    gridPageOpenLiveFullscreen(ch, onPlay)
                }
            }
        }

private fun gridPageMenuHandler(searching: Boolean, inSettings: Boolean, rows: List<VodItem>, hub: Hub, filters: MutableState<Boolean>, menu: MutableState<List<TvMenuItem>?>, scope: VodCategoryFilters.Scope, genres: List<String>, orderedGenres: List<String>, nav: MutableState<NavState>, categoryExpanded: MutableState<Boolean>, categorySearch: MutableState<String>, actionKey: MutableState<String?>, actionFilter: MutableState<String?>, peekIndex: MutableState<Int>, actions: CategoryLibraryActions, favourites: State<List<String>>) {
            // The menu key is ignored while filters, search or another menu are open, so menus
            // never stack.
            if (!gridPageFiltersOpen(filters) && !searching && gridPageMenu(menu) == null) {
                if (inSettings) {
                    // Both settings mode and the Categories pane open the category filter sheet;
                    // only a grid item gets the item menu.
                    gridPageOpenCategoryFilters(searching, scope, genres, orderedGenres, filters, nav, categoryExpanded, categorySearch, actionKey, actionFilter, peekIndex, actions, menu)
                } else if (gridPageNav(nav).pane == NavPane.Categories) {
                    gridPageOpenCategoryFilters(searching, scope, genres, orderedGenres, filters, nav, categoryExpanded, categorySearch, actionKey, actionFilter, peekIndex, actions, menu)
                } else if (gridPageNav(nav).pane != NavPane.Find) {
                    // getOrNull makes a stale itemIndex past the end of rows, or an empty grid,
                    // open no menu at all.
                    val v = rows.getOrNull(gridPageNav(nav).itemIndex)
                    if (v != null) {
                        setGridPageMenuTitle(actionKey, v.name)
                        setGridPageMenuKind(actionFilter, "item")
                        setGridPageMenuIndex(peekIndex, 0)
                        // The favourite entry reflects whether the item id is already in the
                        // favourites list, and its kind follows the hub: Series gives SERIES,
                        // every other hub gives MOVIE.
                        setGridPageMenu(menu, listOf(TvMenuItem("play", "Play"), TvMenuItem("trailer", "View trailer"), FavouriteMenu.item(gridPageFavouriteIds(favourites).contains(v.id), if (hub == Hub.Series) MediaKind.SERIES else MediaKind.MOVIE), TvMenuItem("sort", "Sort…")))
                    }
                }
            }
        }

// Returns whether the key press was handled.
private fun gridPageDpadHandler(inSettings: Boolean, searching: Boolean, rows: List<VodItem>, filters: MutableState<Boolean>, menu: MutableState<List<TvMenuItem>?>, menuIndex: MutableState<Int>, actionKey: MutableState<String?>, orderedGenres: MutableState<List<String>>, nav: MutableState<NavState>, categoryExpanded: MutableState<Boolean>, dp: Dpad): Boolean {
            val key = actionKey
            val menuState = menu
            val menuIndexState = menuIndex
            // While the filter panel is open every key is reported as handled, so nothing beneath
            // it reacts.
            return if (!gridPageFiltersOpen(filters)) {
                val th = if (gridPageMenu(menuState) != null) {
                    // With a menu open, direction keys only move the highlight through reduceMenu,
                    // bounded by the menu size. Ok and Back return false so they fall through to
                    // the select and back handlers, which act on or close the menu.
                    if (dp != Dpad.Ok && dp != Dpad.Back) {
                        setGridPageMenuIndex(
                            menuIndexState,
                            reduceMenu(
                                gridPageMenuIndex(menuIndexState),
                                dp,
                                gridPageMenu(menuState)!!.size,
                            ),
                        )
                        true
                    } else {
                        false
                    }
                } else if (inSettings) {
                    if (dp != Dpad.Ok && dp != Dpad.Back) {
                        // In settings only Up and Down reorder, moving the selected category one
                        // place up (-1) or down (+1) in the saved order, or in an empty list if
                        // none is stored.
                        val selected = gridPageMovingCategory(key)
                        if (selected != null && listOf(Dpad.Up, Dpad.Down).contains(dp)) {
                            val next = VodCategoryFilters.move(gridPageCategoryOrder(orderedGenres).orEmpty(), selected, if (dp == Dpad.Up) -1 else 1)
                            setGridPageCategoryOrder(orderedGenres, next)
                            // Focus follows the moved category: sideIndex is 3 plus its new
                            // position, so a category landing at index 2 gets sideIndex 5. If it
                            // is not found, indexOf gives -1, which is clamped to 0, giving 3.
                            setGridPageNav(nav, gridPageNav(nav).copy(NavPane.Categories, sideIndex = 3 + next.indexOf(selected).coerceAtLeast(0)))
                        }
                        // Every other direction key is still reported as handled in settings, so
                        // Left and Right cannot move focus away during a reorder.
                        true
                    } else {
                        false
                    }
                } else {
                    // GuideFilterFocus.move decides focus from the pane, the key and the row
                    // count; a null result means the key did nothing here and false is returned so
                    // it can propagate.
                    val changed = GuideFilterFocus.move(searching, gridPageNav(nav), dp, rows.size)
                    val th = changed != null
                    if (changed != null) {
                        // The filters flag and nav are written together from the same result, so
                        // the expanded state and the pane cannot disagree.
                        setGridPageFilterFocus(categoryExpanded, changed.filters)
                        setGridPageNav(nav, changed.nav)
                    }
                    th
                }
                th
            } else {
                true
            }
        }

/**
 * Search opens under the same guard as the menu key, so it cannot start over an open panel, a menu
 * or an existing search.
 */
private fun gridPageSearchHandler(searching: Boolean, openSearch: (Hub) -> Unit, filters: MutableState<Boolean>, menu: MutableState<List<TvMenuItem>?>) {
            if (!gridPageFiltersOpen(filters) && !searching && gridPageMenu(menu) == null) {
                openSearch(Hub.Search)
            }
        }
