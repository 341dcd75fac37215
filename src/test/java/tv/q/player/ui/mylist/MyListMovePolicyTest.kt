/*
 * Exercises the MyListMovePolicy rules on plain lists, with no Android runtime involved.
 */
package tv.q.player.ui.mylist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MyListMovePolicyTest {
    @Test
    fun readBackOrderCountsOnlyWhileTheLibraryStillMatches() {
        val anchor = listOf("pl", "prof", 1, "scopeA", "x")
        assertTrue(MyListMovePolicy.projectionValid(anchor, anchor, null))
        // The scope slot may move to the scope the read-back found, nothing else may change.
        assertTrue(MyListMovePolicy.projectionValid(anchor, listOf("pl", "prof", 1, "scopeB", "x"), "scopeB"))
        // The scope slot moved to scopeB while the read-back found scopeA, so the projection
        // fails; the next check fails because the profile slot changed.
        assertFalse(MyListMovePolicy.projectionValid(anchor, listOf("pl", "prof", 1, "scopeB", "x"), "scopeA"))
        assertFalse(MyListMovePolicy.projectionValid(anchor, listOf("pl", "other", 1, "scopeA", "x"), null))
        // The read-back order applies only when it holds exactly the row's ids.
        assertEquals(listOf("c", "a", "b"), MyListMovePolicy.preview(listOf("a", "b", "c"), listOf("c", "a", "b")) { it })
        // Here the read-back lacks b, so the row keeps its own order.
        assertEquals(listOf("a", "b", "c"), MyListMovePolicy.preview(listOf("a", "b", "c"), listOf("c", "a")) { it })
    }

    @Test
    fun saveResultAndAgreementPickTheToast() {
        // feedback picks the text from the save result and the two flags; an unverified save still
        // begins with Order not verified even when the orders agree.
        assertEquals("Order saved", MyListMovePolicy.feedback("Saved", agreement = true, authoritative = true))
        assertEquals("Order changed; showing current library.", MyListMovePolicy.feedback("Saved", agreement = false, authoritative = true))
        assertTrue(MyListMovePolicy.feedback("Saved", agreement = true, authoritative = false).startsWith("Order not verified"))
    }
}
