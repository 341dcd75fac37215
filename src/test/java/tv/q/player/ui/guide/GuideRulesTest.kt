package tv.q.player.ui.guide

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

/** The guide's rules: its time maths and windows, grid loading, and reorder drafts. */
class GuideRulesTest {
    private fun prog(id: String, start: Long, end: Long, playlist: String = "p") =
        Programme(id, "tvg", "c", playlist, id, startMs = start, endMs = end)

    private fun channel(id: String) = Channel(id, "p", id, id, streamUrl = "http://127.0.0.1:9/$id")

    @Test
    fun theOpeningViewHoldsTheNowLineAndTheWindowEndsOnItsLastSlot() {
        val now = System.currentTimeMillis()
        val origin = EpgMath.originMs(now)
        val total = EpgMath.slotCount(24)
        // Opened on the now slot, the six half-hours in view hold now, so the now-line is drawn.
        val view = EpgMath.slotStart(origin, EpgMath.viewportStart(EpgMath.nowSlot(now), total))
        assertTrue(now >= view && now < view + EpgMath.VISIBLE_SLOTS * EpgMath.SLOT_MS)
        // The 24 h look-ahead ends 24 h after now's slot; on the last slot the view ends there too.
        assertEquals(EpgMath.alignSlot(now) + 24 * 3_600_000L, EpgMath.slotStart(origin, total))
        assertEquals(total - EpgMath.VISIBLE_SLOTS, EpgMath.viewportStart(total - 1, total))
        // A slot's programme overlaps it; one that ended at its start is not it.
        val slot = EpgMath.slotStart(origin, 1)
        val on = prog("on", slot, slot + 60_000)
        assertEquals(on, EpgMath.programmeAt(listOf(prog("ended", slot - EpgMath.SLOT_MS, slot), on), slot))
    }

    @Test
    fun aLoadReplacesItsSpanAndOnlyTheNewestRequestReadsAndPublishes() = runBlocking {
        // Programmes overlapping the loaded span give way to the fresh ones; those outside it stay.
        val old = mapOf("c" to listOf(prog("early", 0, 100), prog("stale", 100, 200), prog("other", 300, 400, "q")))
        val merged = GuideGridMerge.merge(old, mapOf("c" to listOf(prog("fresh", 100, 200))), 100, 300, "p")
        assertEquals(listOf("early", "fresh"), merged.getValue("c").map { it.id })
        // Category b's request supersedes a's; repeating b reads nothing it already holds.
        var reads = 0
        val published = mutableListOf<String>()
        val loader = GuideGridLoader(this, { list, _, _, _ -> reads++; list.associate { it.id to listOf(prog("x", 0, 10)) } }, { request, _, _, _ -> published += request.categoryId })
        val window = GuideGridWindow(0, 1_000, 0)
        loader.load(GuideLoadContext("p", "a", window), listOf(channel("c")), 0, 0)
        loader.load(GuideLoadContext("p", "b", window), listOf(channel("c")), 0, 0)
        loader.awaitIdle()
        loader.load(GuideLoadContext("p", "b", window), listOf(channel("c")), 0, 0)
        loader.awaitIdle()
        assertEquals(listOf("b"), published)
        assertEquals(1, reads)
    }

    @Test
    fun aDraftMovesOnlyProviderCategoriesAndPreviewsTheFavouritesInItsOrder() {
        val rail = listOf("ALL", "a", "b", "c")
        val draft = ReorderDraft.pickup(GuideCategoryOrder.providers(rail), "a")!!.move(1)
        assertEquals(listOf("ALL", "b", "a", "c"), GuideCategoryOrder.order(rail, emptyList(), false, draft.orderedIds))
        // Without a draft a saved manual order leads; categories it does not name follow.
        assertEquals(listOf("ALL", "c", "a", "b"), GuideCategoryOrder.order(rail, listOf("c", "gone"), true))
        val rows = listOf("a", "b", "c").map { channel(it) }
        val favourites = ReorderDraft.pickup(rows.map { it.id }, "c")!!.move(-2)
        assertEquals(listOf("c", "a", "b"), GuideFavouriteMovePolicy.preview(rows, favourites.orderedIds).map { it.id })
    }
}
