/*
 * Builds the search screen: what is typed or spoken becomes the query, and the results come back
 * as horizontal rails. The rails are channels, programmes, movies and series, or the recent
 * searches while the query is too short. The rail sizes feed a NavLayout, and a saved NavState
 * records which pane (hubs, find field or content), row and item has D-pad focus. TvNavFrame
 * passes key events to local handlers that change this state. activate() and the per-item click
 * callbacks share the same playback and navigation helpers, and each of these records the current
 * query before leaving the screen.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.androidx.compose.koinViewModel
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.FindField
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.components.Hub
import tv.q.player.ui.components.HubTab
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.nav.navStateSaver
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * Search screen: the query goes to [SearchViewModel.query] whenever the text changes;
 * a query shorter than two characters shows recent searches; Back closes the on-screen keyboard first.
 */
@Composable
fun SearchScreen(onHub: (Hub) -> Unit, onPlay: (PlayArgs) -> Unit, onVod: (String) -> Unit, onSeries: (String) -> Unit, onBack: () -> Unit = { onHub(Hub.Home) }, vm: SearchViewModel = koinViewModel()) {
    // Saved across configuration changes, unlike the keyboard, mic and nonce flags below, which
    // reset to their defaults.
    var q by rememberSaveable { mutableStateOf("") }
    val history by vm.history.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    var imeOpen by remember { mutableStateOf(false) }
    // True when the mic button, rather than the text, is selected inside the Find pane; Left and
    // Right switch it.
    var findMic by remember { mutableStateOf(false) }
    // A counter rather than a flag, so every keyboard request gives FindField a new value, even
    // when the same request repeats.
    var imeNonce by remember { mutableStateOf(0) }
    // The recent search whose menu (Remove / Clear all) is open, if any.
    var historyMenu by remember { mutableStateOf<String?>(null) }
    // A spoken result replaces the query and is stored as a recent search straight away, with no
    // need to open a result first.
    val voice = rememberVoiceSearch(
        onResult = { spoken ->
            q = spoken
            vm.rememberQuery(spoken)
            vm.voiceMessage = null
        },
        onUnavailable = { imeNonce++ },
        onFinished = { findMic = false },
    )
    val voiceAvailable = voice.available

    fun runVoice() {
        // Clears any earlier voice message so a stale one does not stay on screen while the new
        // attempt runs.
        vm.voiceMessage = null
        voice.launch()
    }

    fun playChannel(channel: Channel) {
        // A channel without a stream URL does nothing at all, and its query is not recorded
        // either.
        if (channel.streamUrl.isBlank()) return
        vm.rememberQuery(q)
        onPlay(
            PlayArgs(
                kind = "LIVE",
                id = channel.id,
                url = channel.streamUrl,
                title = channel.name,
                logo = channel.logo,
                live = true,
                channelId = channel.id,
            ),
        )
    }

    // The effect restarts on every change to q, which cancels the coroutine for the previous text;
    // runCatching keeps an exception from vm.query out of the composition.
    LaunchedEffect(q) { runCatching { vm.query(q) } }
    val r = vm.result
    val tokens = LocalQ.current

    val hubs = remember { Hub.bar }
    // Rebuilt only when the query, the result object or the history changes. The trimmed length
    // decides the mode: " a " trims to one character and shows only history. For "ab" with 3
    // channels, no programmes and 2 movies, the list is [Channels, Movies], so row index 1 is
    // Movies. Empty categories are left out, and the rest keep this fixed order.
    val rails = remember(q, r, history) {
        buildList {
            if (q.trim().length < 2) {
                if (history.isNotEmpty()) add(SearchRail.History(history))
            } else {
                if (r.channels.isNotEmpty()) add(SearchRail.Channels(r.channels))
                if (r.programmes.isNotEmpty()) add(SearchRail.Programmes(r.programmes))
                if (r.movies.isNotEmpty()) add(SearchRail.Movies(r.movies))
                if (r.series.isNotEmpty()) add(SearchRail.Series(r.series))
            }
        }
    }
    // One entry per rail, holding its item count; the layout uses these counts to bound row and
    // item navigation.
    val sizes = rails.map { it.size }
    val layout = remember(hubs.size, sizes) {
        NavLayout(NavLayout.Kind.Home, hubs.size, rowSizes = sizes, hasFind = true)
    }
    // Focus starts in the find field, with the hub index at Search's place in the bar (indexOf
    // gives -1 if it is missing).
    var nav by rememberSaveable(stateSaver = navStateSaver) {
        mutableStateOf(NavState(NavPane.Find, hubs.indexOf(Hub.Search)))
    }
    // The rails grow and shrink as results arrive, so the saved indices are clamped each time the
    // layout changes.
    LaunchedEffect(layout) { nav = clamp(nav, layout) }

    // Runs for the select key, and acts on whatever nav currently points at; panes not handled
    // here do nothing.
    fun activate() {
        when (nav.pane) {
            NavPane.Hub -> hubs.getOrNull(nav.hubIndex)?.let { onHub(it) }
            // In the find field, select starts voice input if the mic is selected; otherwise it
            // bumps the nonce to ask for the keyboard.
            NavPane.Find -> if (findMic) runVoice() else imeNonce++
            NavPane.Content -> {
                // getOrNull on both the row and the item guards against indices that a result
                // update has made stale.
                val rail = rails.getOrNull(nav.rowIndex) ?: return
                val itemIndex = nav.itemIndex
                when (rail) {
                    is SearchRail.History -> {
                        val text = rail.items.getOrNull(itemIndex) ?: return
                        // Picking a recent search fills the query, which triggers a new search
                        // through the q effect, and moves focus back to the field.
                        q = text
                        nav = nav.copy(pane = NavPane.Find)
                    }
                    is SearchRail.Channels -> rail.items.getOrNull(itemIndex)?.let { playChannel(it) }
                    is SearchRail.Programmes -> rail.items.getOrNull(itemIndex)?.let { vm.playProgramme(it, onPlay) }
                    is SearchRail.Movies -> rail.items.getOrNull(itemIndex)?.let {
                        // The query is recorded just before leaving for the detail screen, so
                        // recent searches only gain queries that led somewhere.
                        vm.rememberQuery(q)
                        onVod(it.id)
                    }
                    is SearchRail.Series -> rail.items.getOrNull(itemIndex)?.let {
                        vm.rememberQuery(q)
                        onSeries(it.id)
                    }
                }
            }
            else -> {}
        }
    }

    TvNavFrame(
        layout = layout, nav = nav, onNav = { nav = it },
        onSelect = ::activate,
        onBack = {
            if (imeOpen) {
                imeOpen = false
            } else {
                voice.cancel()
                onBack()
            }
            true
        },
        modifier = Modifier.background(tokens.bg),
        onDpad = { d ->
            if (nav.pane == NavPane.Find && (d == Dpad.Left || d == Dpad.Right)) {
                findMic = d == Dpad.Right
                true
            } else {
                false
            }
        },
        onMenu = {
            val rail = rails.getOrNull(nav.rowIndex)
            if (nav.pane == NavPane.Content && rail is SearchRail.History) historyMenu = rail.items.getOrNull(nav.itemIndex)
        },
        blocked = { historyMenu != null },
        onTextKey = { ch -> q = if (ch == "<DEL>") q.dropLast(1) else q + ch },
        onVoice = { runVoice() },
        onDismissEditing = { imeOpen = false },
        editing = imeOpen,
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.padding(start = 48.dp, top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                QMark(Modifier.size(32.dp))
                Text("Search", fontFamily = outfit, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = tokens.text, modifier = Modifier.padding(start = 10.dp))
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp, end = 48.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FindField(
                    query = q,
                    onQuery = { q = it },
                    active = nav.pane == NavPane.Find,
                    placeholder = "Channels, programmes, movies and series",
                    onMic = { runVoice() },
                    modifier = Modifier.weight(1f),
                    editing = imeOpen,
                    onEditingChange = { imeOpen = it },
                    micFocused = findMic,
                    requestIme = imeNonce,
                    listening = voice.listening,
                )
            }
            // A non-blank voice status replaces the usual hint, so the line always shows
            // something.
            Text(
                voice.status.ifBlank { VoiceSearchChrome.hint() },
                fontFamily = outfit,
                fontSize = 12.sp,
                color = tokens.muted,
                modifier = Modifier.padding(start = 48.dp, top = 2.dp),
            )
            // The view model's voice message appears in its own line, only when it is not blank.
            if (!vm.voiceMessage.isNullOrBlank()) {
                Text(vm.voiceMessage!!, fontFamily = outfit, fontSize = 13.sp, color = tokens.ice, modifier = Modifier.padding(start = 48.dp, top = 2.dp))
            }
            if (vm.failed) {
                Text(
                    "Search failed — type to try again",
                    fontFamily = outfit,
                    fontSize = 14.sp,
                    color = tokens.ice,
                    modifier = Modifier.padding(start = 48.dp, top = 8.dp),
                )
            }

            SearchHubStrip(
                hubs = hubs,
                selected = Hub.Search,
                paneActive = nav.pane == NavPane.Hub,
                hubIndex = nav.hubIndex,
                onHub = onHub,
            )

            // The order of these cases matters. A one-character query shows the prompt even while
            // loading. "No results" needs a full-length query and no failure, so a failed search
            // with no rails falls through to the (empty) list below the error text.
            when {
                q.trim().length in 1..1 ->
                    Text("Type at least 2 characters", fontFamily = outfit, color = tokens.muted, modifier = Modifier.padding(start = 48.dp, top = 12.dp))

                vm.loading ->
                    Text("Searching…", fontFamily = outfit, color = tokens.muted, modifier = Modifier.padding(start = 48.dp, top = 12.dp))

                rails.isEmpty() && q.trim().length >= 2 && !vm.failed ->
                    Text("No results", fontFamily = outfit, color = tokens.muted, modifier = Modifier.padding(start = 48.dp, top = 12.dp))

                else -> {
                    // Remembered inside this branch, so the scroll position is dropped whenever
                    // another case replaces the list, for example when the query shrinks to one
                    // character.
                    val listState = rememberLazyListState()
                    val fingerScroll = listsFollowFinger()
                    // Keep the focused rail in view unless the list is driven by touch.
                    LaunchedEffect(fingerScroll, nav.pane, nav.rowIndex) {
                        if (fingerScroll) return@LaunchedEffect
                        // The range check skips stale row indices left over from before the rails
                        // changed.
                        if (nav.pane == NavPane.Content && nav.rowIndex in rails.indices) {
                            runCatching { listState.animateScrollToItem(nav.rowIndex) }
                        }
                    }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 40.dp),
                        userScrollEnabled = listsFollowFinger(),
                    ) {
                        // Rails are keyed by title, and the spacer by "sp", so these keys must all
                        // be distinct.
                        itemsIndexed(rails, key = { _, rail -> rail.title }) { index, rail ->
                            SearchRailBlock(
                                rail = rail,
                                channels = r.channels.associateBy { it.id },
                                onFocus = { i -> nav = nav.copy(pane = NavPane.Content, rowIndex = index, itemIndex = i) },
                                rowActive = nav.pane == NavPane.Content && nav.rowIndex == index,
                                itemIndex = nav.itemIndex,
                                onHistory = { text ->
                                    q = text
                                    nav = nav.copy(pane = NavPane.Find)
                                },
                                onChannel = { playChannel(it) },
                                onProgramme = { vm.playProgramme(it, onPlay) },
                                onMovie = {
                                    vm.rememberQuery(q)
                                    onVod(it.id)
                                },
                                onSeries = {
                                    vm.rememberQuery(q)
                                    onSeries(it.id)
                                },
                            )
                        }
                        item(key = "sp") {
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                }
            }
        }
        historyMenu?.let { text ->
            TvMenuOverlay(text, listOf(TvMenuItem("remove", "Remove"), TvMenuItem("clear", "Clear all")), 0, { item ->
                if (item.id == "remove") vm.removeHistory(text) else vm.clearHistory()
                historyMenu = null
            }, { historyMenu = null })
        }
    }
}

@Composable
private fun SearchHubStrip(hubs: List<Hub>, selected: Hub, paneActive: Boolean, hubIndex: Int, onHub: (Hub) -> Unit) {
    // Each hub gets an equal share of the width.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 48.dp, top = 10.dp, bottom = 12.dp), verticalAlignment = Alignment.Top) {
        hubs.forEachIndexed { i, hub ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Whether a tab is active depends only on the selected hub; a focus highlight
                // appears only while the hub pane has focus and this index matches.
                HubTab(hub, selected = hub == selected, highlighted = paneActive && hubIndex == i, onClick = { onHub(hub) })
            }
        }
    }
}

@Composable
private fun SearchRailBlock(
    rail: SearchRail,
    channels: Map<String, Channel>,
    onFocus: (Int) -> Unit,
    rowActive: Boolean,
    itemIndex: Int,
    onHistory: (String) -> Unit,
    onChannel: (Channel) -> Unit,
    onProgramme: (Programme) -> Unit,
    onMovie: (VodItem) -> Unit,
    onSeries: (VodItem) -> Unit,
) {
    val tokens = LocalQ.current
    // Each rail has its own horizontal scroll state, kept for as long as the rail stays in the
    // column.
    val rowState = rememberLazyListState()
    val fingerScroll = listsFollowFinger()
    // Keep the focused item in view unless the row is driven by touch.
    LaunchedEffect(fingerScroll, rowActive, itemIndex) {
        if (fingerScroll) return@LaunchedEffect
        // All rails receive the shared item index, but only the active row scrolls to it; the >= 0
        // check skips a missing index.
        if (rowActive && itemIndex >= 0) {
            runCatching { rowState.animateScrollToItem(itemIndex) }
        }
    }
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Text(
            rail.title.uppercase(),
            fontFamily = outfit,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 3.sp,
            color = tokens.muted,
            modifier = Modifier.padding(start = 48.dp, top = 10.dp, bottom = 12.dp),
        )
        // Poster rails are tallest, history is a single line of text, and channel and programme
        // cards share the middle height.
        val rowHeight = when (rail) {
            is SearchRail.Movies, is SearchRail.Series -> 236.dp
            is SearchRail.History -> 56.dp
            else -> 196.dp
        }
        LazyRow(
            Modifier.height(rowHeight),
            state = rowState,
            contentPadding = PaddingValues(horizontal = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            userScrollEnabled = listsFollowFinger(),
        ) {
            // History items are keyed by their text, so repeated entries would collide. They show
            // focus by colour instead of a card. Movies and Series both use Poster and differ only
            // in which callback the click calls.
            when (rail) {
                is SearchRail.History ->
                    itemsIndexed(rail.items, key = { _, it -> it }) { index, text ->
                        Text(
                            text,
                            fontFamily = outfit,
                            color = if (rowActive && itemIndex == index) tokens.text else tokens.muted,
                            modifier = Modifier
                                .onFocusChanged { if (it.isFocused) onFocus(index) }
                                .clickable { onHistory(text) }
                                .padding(end = 8.dp),
                        )
                    }

                is SearchRail.Channels ->
                    itemsIndexed(rail.items, key = { _, it -> it.id }) { index, channel ->
                        LogoCard(channel, focused = rowActive && itemIndex == index, onFocused = { onFocus(index) }, onClick = { onChannel(channel) })
                    }

                is SearchRail.Programmes ->
                    itemsIndexed(rail.items, key = { _, it -> it.id }) { index, programme ->
                        EpgCard(programme, channels[programme.channelId], focused = rowActive && itemIndex == index, onFocused = { onFocus(index) }, onClick = { onProgramme(programme) })
                    }

                is SearchRail.Movies ->
                    itemsIndexed(rail.items, key = { _, it -> it.id }) { index, item ->
                        Poster(item, focused = rowActive && itemIndex == index, onFocused = { onFocus(index) }, onClick = { onMovie(item) })
                    }

                is SearchRail.Series ->
                    itemsIndexed(rail.items, key = { _, it -> it.id }) { index, item ->
                        Poster(item, focused = rowActive && itemIndex == index, onFocused = { onFocus(index) }, onClick = { onSeries(item) })
                    }
            }
        }
    }
}

/** A channel result: its logo on a landscape card. */
@Composable
private fun LogoCard(channel: Channel, focused: Boolean, onFocused: () -> Unit, onClick: () -> Unit) =
    SearchCard(channel.name, channel.groupTitle, channel.logo, true, 224.dp, 126.dp, focused, onFocused, onClick)

/** A programme result: its title above the channel it airs on (name and logo from [SearchProgrammeCard]). */
@Composable
private fun EpgCard(programme: Programme, channel: Channel?, focused: Boolean, onFocused: () -> Unit, onClick: () -> Unit) {
    val card = SearchProgrammeCard.of(programme, channel)
    SearchCard(programme.title, card.channelName, card.logo, true, 224.dp, 126.dp, focused, onFocused, onClick)
}

/** A movie or series result on a poster card. */
@Composable
private fun Poster(item: VodItem, focused: Boolean, onFocused: () -> Unit, onClick: () -> Unit) =
    SearchCard(item.name, item.year, item.poster, false, 132.dp, 198.dp, focused, onFocused, onClick)

/** The card the rails share; [focused] is the D-pad highlight that NavState gives. */
@Composable
private fun SearchCard(
    title: String, subtitle: String?, imageUrl: String?, logo: Boolean, width: Dp, height: Dp,
    focused: Boolean, onFocused: () -> Unit, onClick: () -> Unit,
) {
    val tokens = LocalQ.current
    Column(Modifier.width(width).onFocusChanged { if (it.isFocused) onFocused() }) {
        NavHighlightBox(false, focused, onClick, Modifier.fillMaxWidth().height(height)) {
            Artwork(imageUrl, title, if (logo) Modifier.fillMaxSize().padding(18.dp) else Modifier.fillMaxSize(), fit = logo)
        }
        Text(title, fontFamily = outfit, fontSize = 13.sp, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, fontFamily = outfit, fontSize = 11.sp, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
