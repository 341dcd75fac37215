/*
 * Checks how RecordingsDesk builds rows and the cinema page from two reminders an hour ahead, one
 * that records and one that only alerts. Both rows and cinema take the recordings, the reminders
 * and the current time, and the tests read back the kinds, menus and page slots they produce.
 */
package tv.q.player.ui.recordings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tv.q.player.player.ProgrammeReminder

/** What the recordings page offers on a row, and where an alert-only reminder is listed. */
class RecordingsDeskTest {
    /**
     * A fixed clock keeps the results independent of real time; each reminder starts one hour
     * after it and ends two hours after it.
     */
    private val now = 1_700_000_000_000L
    private fun reminder(id: String, record: Boolean) =
        ProgrammeReminder(id, "101", "News", "Evening news", now + 3_600_000, record = record, endMs = now + 7_200_000)

    @Test
    fun eachRowKindOffersItsOwnMenu() {
        // The recording reminder s is listed first as scheduled, ahead of the alert-only a, even
        // though a is passed first.
        val rows = RecordingsDesk.rows(emptyList(), listOf(reminder("a", false), reminder("s", true)), now, sections = false)
        assertEquals(listOf("scheduled", "reminder"), rows.map { it.kind })
        assertEquals(listOf("cancel" to "Cancel scheduled recording"), RecordingsDesk.menuFor(rows[0])!!.map { it.id to it.label })
        assertEquals(listOf("cancel" to "Cancel reminder"), RecordingsDesk.menuFor(rows[1])!!.map { it.id to it.label })
        assertEquals("a", rows[1].reminderId)
        assertEquals(listOf("play", "delete"), RecordingsDesk.menuFor(RecordingsRow("rec:1", "T", "", "recording"))!!.map { it.id })
        assertNull(RecordingsDesk.menuFor(RecordingsRow("head:Saved", "Saved", "0", "heading")))
    }

    @Test
    fun theCinemaPageKeepsAlertsInTheSidebarAndTheNextRecordingAsHero() {
        val page = RecordingsDesk.cinema(emptyList(), listOf(reminder("a", false), reminder("s", true)), now)
        assertEquals("rem:s", page.hero?.id)
        assertEquals(listOf("rem:a"), page.reminders.map { it.id })
        assertEquals(page.hero, page.rowAt(0, 0))
        assertEquals(page.reminders[0], page.rowAt(3, 0))
    }
}
