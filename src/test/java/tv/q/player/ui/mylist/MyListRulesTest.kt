package tv.q.player.ui.mylist

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderPolicy
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind

class MyListRulesTest {
    @Test
    fun bulkSelectionSavesOneStepAtATimeAndAFailedCheckBlocks() {
        var pick = MyListAutosave(setOf("a", "b", "c"), setOf("a"))
        pick = pick.toggle("z").toggle("b")
        assertEquals(setOf("a", "b"), pick.selected)
        // Nothing else is taken while a save runs, and the picker cannot close.
        assertEquals(pick, pick.selectAll())
        assertFalse(pick.canClose)
        pick = pick.finish(true).selectAll().finish(true)
        assertEquals(setOf("a", "b", "c"), pick.selected)
        // Clear all asks first; keeping the items changes nothing.
        pick = pick.requestClear()
        assertTrue(pick.confirmClear)
        assertEquals(setOf("a", "b", "c"), pick.confirm(false).selected)
        pick = pick.confirm(true)
        assertTrue(pick.selected.isEmpty() && pick.saving)
        pick = pick.finish(false)
        assertTrue(pick.blocked)
        assertEquals(pick, pick.toggle("a"))
    }

    @Test
    fun reorderDraftStepsWithinItsRowAndFocusFollowsThePickedItem() {
        val draft = ReorderDraft.pickup(listOf("a", "b", "c"), "a")!!
        assertEquals(listOf("b", "a", "c"), draft.move(1).orderedIds)
        assertEquals(listOf("a", "b", "c"), draft.move(-1).orderedIds)
        assertEquals(listOf("b", "c", "a"), draft.move(1).move(5).orderedIds)
        // Stored ids take the moved order in their own slots; a visible id not stored yet comes last.
        assertEquals(listOf("c", "b", "a", "d", "x"), ReorderPolicy.reconcile(listOf("a", "b", "c", "d"), listOf("x", "c", "a")))
        // Row 0 leads with four action slots.
        assertEquals(5, MyListMovePolicy.focus(0, draft.move(1).orderedIds, "a"))
        // Focus returns to the same id after the rows change, else stays in range.
        assertEquals(1 to 0, MyListPolicy.restore("x", 0, 3, listOf(listOf("a"), listOf("x", "y"))))
        assertEquals(1 to 1, MyListPolicy.restore("gone", 5, 9, listOf(listOf("a"), listOf("x", "y"))))
    }

    @Test
    fun libraryPolicyKeepsOnlyRealVisibleCategoriesAndWritesOnlyInTheSameScope() = runBlocking {
        fun cat(id: String, kind: MediaKind = MediaKind.LIVE, playlist: String = "p") =
            Category(id, playlist, id, id, kind)
        val rows = listOf(cat("news"), cat("FAV"), cat("hidden"), cat("adult"), cat("films", MediaKind.MOVIE), cat("other", playlist = "q"))
        assertEquals(listOf("news", "films"), MyListPolicy.categories(rows, "p", setOf("hidden"), setOf("adult"), false).map { it.id })
        assertEquals(listOf("news"), MyListPolicy.categories(rows, "p", setOf("hidden"), setOf("adult"), true).map { it.id })
        assertTrue(MyListPolicy.categories(rows, null, emptySet(), emptySet(), false).isEmpty())
        val key = MyListScopeKey("p", "1")
        var writes = 0
        assertTrue(MyListPolicy.verifiedChange(key, { key }, { writes++; true }, { true }))
        // A profile switch during the write makes the change unverified.
        var now = key
        assertFalse(MyListPolicy.verifiedChange(key, { now }, { now = MyListScopeKey("p", "2"); true }, { true }))
        assertFalse(MyListPolicy.verifiedChange(MyListScopeKey("q", "1"), { key }, { writes++; true }, { true }))
        // A scope that changed before the write writes nothing.
        assertEquals(1, writes)
    }
}
