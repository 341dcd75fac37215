/*
 * Exercises the repository's pure visibility helpers with small in-memory models built by cat and
 * ch. It covers which categories a parental PIN hides and how bulk show or hide rows are built
 * from the catalogue and the existing prefs. It also covers which channels survive the parental
 * filter, how continue-watching artwork is found for an episode, and how guide queries fall back
 * when they fail. No database or Android runtime is involved; the filter and guide tests run
 * inside runBlocking.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem

class VisibilityRulesTest {
    /**
     * Passes id twice to Category and defaults to playlist p and LIVE kind, so a test names only
     * what it varies.
     */
    private fun cat(id: String, name: String, kind: MediaKind = MediaKind.LIVE, pl: String = "p") =
        Category(id, pl, id, name, kind)

    /**
     * The loopback stream URL ends in the channel's id, and cat may be null for a channel with no
     * category.
     */
    private fun ch(id: String, cat: String?, name: String = id, adult: Boolean = false, pl: String = "p") =
        Channel(id, pl, id, name, categoryId = cat, streamUrl = "http://127.0.0.1/$id", isAdult = adult)

    @Test
    fun lockedCategoriesAndAdultOnesHideOnlyWhileThePinIsOn() {
        // Locked ids join the hidden ones only while the PIN is on: {h} with {l} gives {h, l} with
        // the PIN on and just {h} with it off.
        assertEquals(setOf("h", "l"), CategoryAccess.excluded(setOf("h"), setOf("l"), pinOn = true))
        assertEquals(setOf("h"), CategoryAccess.excluded(setOf("h"), setOf("l"), pinOn = false))
        // A channel with no category passes even against a non-empty excluded set. An adult one
        // fails with the PIN on, and one from playlist q fails while p is active whatever the PIN.
        assertTrue(CategoryAccess.allowed("p", null, adult = false, activeId = "p", excluded = setOf("h"), pinOn = true))
        assertFalse(CategoryAccess.allowed("p", "c", adult = true, activeId = "p", excluded = emptySet(), pinOn = true))
        assertFalse(CategoryAccess.allowed("q", "c", adult = false, activeId = "p", excluded = emptySet(), pinOn = false))
        // Adult detection reads either text: XXX in the name or 18+ in the second argument is
        // enough, and two nulls are not adult.
        assertTrue(looksAdult("XXX Movies", null) && "News".looksAdult("18+ late") && !looksAdult(null, null))
    }

    @Test
    fun bulkVisibilityWritesOneRowPerCategoryOfTheKindAndKeepsPins() {
        // The duplicate a, the MOVIE category m and category x of playlist other check that rows
        // are deduplicated and limited to the given playlist and kind.
        val all = listOf(cat("a", "A"), cat("a", "A"), cat("b", "B"), cat("m", "M", MediaKind.MOVIE), cat("x", "X", pl = "other"))
        val rows = CategoryAccess.bulkVisibility(
            all, listOf(CategoryPrefEntity("a", hidden = false, pinned = true, updatedAt = 1)), "p", MediaKind.LIVE, visible = false, now = 9,
        )
        // Hiding the LIVE kind gives one row each for a and b stamped with now = 9, and a keeps
        // the pinned flag from its existing pref.
        assertEquals(
            listOf(CategoryPrefEntity("a", true, true, 9), CategoryPrefEntity("b", true, false, 9)),
            rows,
        )
    }

    @Test
    fun parentalFilterDropsAdultCategoriesChannelsAndOtherPlaylists() = runBlocking {
        // Channel 2 sits in the XXX category, 3 has an adult-looking name, 4 is flagged adult, 5
        // is in the hidden set and 6 belongs to playlist q.
        val channels = listOf(ch("1", "news"), ch("2", "xxx"), ch("3", "news", name = "Adult Night"), ch("4", "news", adult = true), ch("5", "hid"), ch("6", "news", pl = "q"))
        val categories = listOf(cat("news", "News"), cat("xxx", "XXX"))
        val p = tv.q.player.data.model.Playlist(id = "p", name = "P", type = tv.q.player.data.model.PlaylistType.M3U)
        // With the PIN on only channel 1 survives. With it off the adult ones return, but 5 stays
        // hidden and 6 stays out as another playlist's channel.
        assertEquals(listOf("1"), VisibleChannelsFilter()(channels, setOf("hid"), true, categories, p).map { it.id })
        assertEquals(listOf("1", "2", "3", "4"), VisibleChannelsFilter()(channels, setOf("hid"), false, categories, p).map { it.id })
    }

    @Test
    fun continueArtworkMatchesEpisodesToTheirSeriesAndPlaylist() {
        // The item's artwork is the text " null " and the episode's still is blank, so neither is
        // used and the series poster must supply the art.
        val item = ContinueItem("e1", MediaKind.EPISODE, "Ep", artwork = " null ", streamUrl = "u", positionMs = 5, durationMs = 10, updatedAt = 1)
        val episode = Episode("e1", "s1", "p", "e1", 1, 1, "Ep", still = " ", streamUrl = "u")
        val series = VodItem("s1", "p", "s1", "Show", poster = "http://127.0.0.1/s.png", streamUrl = "", kind = MediaKind.SERIES)
        val row = ContinueArtwork.resolve(item, episode, series, "p")!!
        // The series poster is chosen, and once it is, no fallback URLs are left to try.
        assertEquals("http://127.0.0.1/s.png", row.item.artwork)
        assertEquals(emptyList<String>(), row.fallbacks)
        // A series from another playlist, or no active playlist at all, yields no row.
        assertNull(ContinueArtwork.resolve(item, episode, series.copy(playlistId = "q"), "p"))
        assertNull(ContinueArtwork.resolve(item, episode, series, null))
        val movie = item.copy(kind = MediaKind.MOVIE)
        // A movie needs no episode or series and comes back wrapped unchanged.
        assertEquals(ContinueArtworkRow(movie), ContinueArtwork.resolve(movie, null, null, null))
    }

    @Test
    fun guideQueriesFallBackToTheDefaultButLetCancellationThrough() = runBlocking {
        // A throwing query returns the default it was given, here [x].
        assertEquals(listOf("x"), EpgQueryPlan.queryOrDefault(listOf("x")) { error("db closed") })
        // Cancellation is rethrown rather than turned into the default, so a cancelled coroutine
        // still stops.
        val cancelled = runCatching { EpgQueryPlan.queryOrDefault(0) { throw CancellationException("stop") } }
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
        // Channels whose ids are in the given set are dropped, and the rest keep their order.
        assertEquals(listOf(ch("2", null), ch("3", null)), EpgQueryPlan.missingChannels(listOf(ch("1", null), ch("2", null), ch("3", null)), setOf("1")))
    }
}
