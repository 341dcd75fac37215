/*
 * Draws the body of the manage-playlist screen. A header names the playlist and shows a status
 * line. Below it, a left column of section labels selects nav.categoryIndex, and a right lazy list
 * shows a master item followed by one item per category in rows. All state arrives as Compose
 * State or MutableState holders given to the constructor, and invoke reads their .value, so the
 * body recomposes when they change. The master item and every category item receive the same
 * mutable holders (nav, message, bulkUndo, busy, verifyAction), so whatever one of them writes is
 * what the others and the header line read.
 */
package tv.q.player.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import kotlinx.coroutines.CoroutineScope

import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Playlist
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Body of the manage-playlist screen, drawn inside the TV nav frame. */
private class ManagePlaylistScreenContent(
    private val tokens: QTokens,
    private val playlists: State<List<Playlist>>,
    private val playlistId: String,
    private val message: MutableState<String?>,
    private val pinOn: State<Boolean>,
    private val labels: List<String>,
    private val nav: MutableState<NavState>,
    private val rows: List<Category>,
    private val list: LazyListState,
    private val hidden: State<Set<String>>,
    private val kind: MediaKind,
    private val scope: CoroutineScope,
    private val bulkUndo: MutableState<Map<String, Boolean>?>,
    private val repo: QRepository,
    private val locked: State<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val verifyAction: MutableState<(() -> Unit)?>,
) {
    /**
     * Declared as an operator extension on BoxScope, so an instance is called like a function from
     * inside a Box's content lambda. The BoxScope receiver is not used for alignment here; the
     * single Column fills the box.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Looks the playlist up by id on every recomposition. When the id is no longer in the
        // list, the result is null and the subtitle falls back to a generic label rather than
        // failing.
        val playlist = playlists.value.firstOrNull { it.id == playlistId }

        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Manage playlist",
                    color = tokens.text,
                    fontSize = 18.sp,
                    fontFamily = outfit,
                )
                Text(
                    playlist?.name ?: "Playlist categories",
                    color = tokens.muted,
                    fontSize = 12.sp,
                    fontFamily = outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "Visible shows or hides categories · Parental lock applies when your PIN is enabled",
                color = tokens.muted,
                fontSize = 11.sp,
                fontFamily = outfit,
                modifier = Modifier.padding(top = 5.dp),
            )
            // A non-null message replaces the PIN status text entirely. The status line only shows
            // again once the message holder is set back to null.
            Text(
                message.value ?: if (pinOn.value) {
                    "Parental protection is on · automatic adult protection also stays active"
                } else {
                    "Parental protection is off · set a PIN in Settings → Parental to apply selected locks"
                },
                color = tokens.muted,
                fontSize = 11.sp,
                fontFamily = outfit,
                modifier = Modifier.padding(top = 3.dp, bottom = 12.dp),
            )

            // Weight 1f on this row takes all height left between the header texts and the footer
            // hint. This keeps the footer pinned at the bottom while the lazy list scrolls inside
            // the remaining space.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier
                        .width(150.dp)
                        .fillMaxHeight()
                        .padding(end = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each label's position in the list is the section index stored in
                    // nav.categoryIndex. For example, clicking the third label sets categoryIndex
                    // to 2.
                    labels.forEachIndexed { index, label ->
                        val active = nav.value.categoryIndex == index
                        // Focused is stricter than active. With categoryIndex 2 but the pane on
                        // the list, label 2 shows as selected without the focus highlight.
                        val focused = nav.value.pane == NavPane.Categories && nav.value.categoryIndex == index
                        NavHighlightBox(
                            selected = active,
                            focused = focused,
                            onClick = {
                                // Keeps the second and fourth fields and resets the last one to 0.
                                nav.value = nav.value.copy(
                                    NavPane.Categories,
                                    nav.value.component2(),
                                    index,
                                    nav.value.component4(),
                                    0,
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                                .padding(bottom = 3.dp),
                            horizontalPadding = 6.dp,
                        ) {
                            Text(
                                label,
                                color = tokens.text,
                                fontSize = 12.sp,
                                fontFamily = outfit,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 11.dp),
                            )
                        }
                    }

                    Text(
                        "Left / Back returns\nOK toggles the selected switch",
                        color = tokens.muted,
                        fontSize = 11.sp,
                        fontFamily = outfit,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }

                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Indexes labels directly with nav.value.categoryIndex, so that index must
                    // stay within 0 until labels.size. The count is rows.size, meaning the
                    // categories of the section currently shown.
                    Text(
                        "${labels[nav.value.categoryIndex]} · ${rows.size} categories",
                        color = tokens.muted,
                        fontSize = 12.sp,
                        fontFamily = outfit,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )

                    // The empty notice is drawn above the list rather than replacing it. The
                    // LazyColumn below still renders its master item when rows is empty.
                    if (rows.isEmpty()) {
                        Text(
                            "No categories in this section",
                            color = tokens.muted,
                            fontSize = 14.sp,
                            fontFamily = outfit,
                        )
                    }

                    // When listsFollowFinger() returns false, drag scrolling is turned off. The
                    // list then moves only when code scrolls the shared LazyListState.
                    val followScroll = listsFollowFinger()
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = list,
                        userScrollEnabled = followScroll,
                    ) {
                        // The fixed key "master" sits in the same key space as the category ids.
                        // LazyColumn requires every key to be unique, so no category id may equal
                        // "master" and no two categories may share an id.
                        item(key = "master") {
                            // Receives the whole rows list and the same hidden and locked sets as
                            // the per-category items, so its switches act on the section as a
                            // whole.
                            ManagePlaylistMasterItem(
                                tokens = tokens,
                                rows = rows,
                                nav = nav,
                                kind = kind,
                                labels = labels,
                                scope = scope,
                                bulkUndo = bulkUndo,
                                repo = repo,
                                playlistId = playlistId,
                                hidden = hidden,
                                locked = locked,
                                pinOn = pinOn,
                                busy = busy,
                                message = message,
                                verifyAction = verifyAction,
                            )
                        }
                        // The index given to each category item is its position in rows, not in
                        // the LazyColumn. The master item takes list position 0, so rows[0] sits
                        // at list position 1 and rows[4] at position 5.
                        itemsIndexed(rows, key = { _, category -> category.id }) { index, category ->
                            ManagePlaylistCategoryItem(
                                index = index,
                                category = category,
                                tokens = tokens,
                                nav = nav,
                                kind = kind,
                                labels = labels,
                                scope = scope,
                                bulkUndo = bulkUndo,
                                repo = repo,
                                playlistId = playlistId,
                                hidden = hidden,
                                locked = locked,
                                pinOn = pinOn,
                                busy = busy,
                                message = message,
                                verifyAction = verifyAction,
                            )
                        }
                    }
                }
            }

            Text(
                "OK changes the selected switch · Hold a master button to undo the last bulk change",
                color = tokens.muted,
                fontSize = 10.sp,
                fontFamily = outfit,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
