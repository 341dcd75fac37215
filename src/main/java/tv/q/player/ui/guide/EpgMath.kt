package tv.q.player.ui.guide

import java.util.Calendar
import tv.q.player.data.model.Programme

/**
 * Pure interpretation of EPG time for the programme grid.
 *
 * Everything here is deterministic and takes `now` as a parameter so the "now" line, the current
 * viewport, and slot boundaries can never disagree about what "now" means.
 */
object EpgMath {
    /** Half-hour slots. */
    const val SLOT_MS: Long = 30 * 60 * 1000L

    /** How many half-hour cells are shown at once by default. */
    const val VISIBLE_SLOTS: Int = 6

    /** The half-hour [ms] floors to, in the device's local time zone. */
    fun alignSlot(ms: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = ms
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.MINUTE, if (get(Calendar.MINUTE) >= 30) 30 else 0)
        }.timeInMillis

    /**
     * The grid window's left origin: one half-hour before `now`'s slot.
     */
    fun originMs(now: Long): Long = alignSlot(now) - SLOT_MS

    /**
     * The slot containing `now`, counted from [originMs]. Never negative.
     */
    fun nowSlot(now: Long): Int {
        val origin = originMs(now)
        return (((alignSlot(now) - origin) / SLOT_MS).toInt()).coerceAtLeast(0)
    }

    /** Cells in a window of [windowHours] hours, clamped to 1..336 hours, plus the origin's lead-in slot. */
    fun slotCount(windowHours: Int): Int {
        val h = windowHours.coerceIn(1, 24 * 14)
        return (h * 2) + 1 // +1 for the origin's lead-in slot
    }

    /**
     * The first slot to show given the focused [slot], the grid's [total] slot count and the
     * [visible] window width. Keeps a one-slot lead-in before the focus.
     */
    fun viewportStart(slot: Int, total: Int, visible: Int = VISIBLE_SLOTS): Int {
        if (total <= visible) return 0
        val max = (total - 1).coerceAtLeast(0)
        val clamped = slot.coerceIn(0, max)
        return (clamped - 1).coerceIn(0, total - visible)
    }

    /**
     * The first of [programmes] that overlaps [slotStart, slotStart + SLOT_MS), or null when none does.
     */
    fun programmeAt(programmes: List<Programme>, slotStart: Long): Programme? {
        val slotEnd = slotStart + SLOT_MS
        return programmes.firstOrNull { it.startMs < slotEnd && it.endMs > slotStart }
    }

    /** Start ms of [slot] given the window [originMs]. */
    fun slotStart(originMs: Long, slot: Int): Long = originMs + slot * SLOT_MS
}
