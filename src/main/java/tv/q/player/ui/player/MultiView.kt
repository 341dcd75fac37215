/*
 * Pure functions that turn a pane count and a pane order into rows, row weights and focus moves,
 * plus filters that decide which channels and movies a pane may show. Panes are slots 0..count-1,
 * and an order list maps each display position to a slot. Callers pass that order to displayRows
 * and moveDisplayedPane, while movePane works on raw display positions in a two-column grid.
 * Nothing here holds state; every function returns new values.
 */
package tv.q.player.ui.player

import kotlin.math.abs
import tv.q.player.data.model.Channel
import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.looksAdult
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

/**
 * Multi-View (2–5 screens at once).
 *
 * Pure rules for screen counts, pane order, row layout, focus movement and
 * which media may be shown.
 */
object MultiView {
    /** The choosable screen counts. */
    val sizes = listOf(2, 3, 4, 5)

    /** Number of extra screens for a total, kept within 0..4. */
    fun extraCount(total: Int): Int = (total - 1).coerceIn(0, 4)

    /**
     * Keeps the entries of [previous] that fit [count] panes, once each, then
     * appends the missing pane indices in ascending order.
     */
    fun paneOrder(previous: List<Int>, count: Int): List<Int> {
        // The clamped count gives at most 0..4 and an empty range for zero or less. For example,
        // previous [3, 1, 1, 7] with count 4 keeps [3, 1] and appends 0 and 2, giving [3, 1, 0,
        // 2].
        val valid = 0 until count.coerceIn(0, 5)
        val kept = previous.filter { it in valid }.distinct()
        return kept + valid.filterNot(kept::contains)
    }

    /** Swap [pane] into the last order slot, the featured one in the 3- and 5-pane layouts. */
    fun moveToLarge(order: List<Int>, pane: Int): List<Int> {
        // Only 3- and 5-pane orders have a featured slot, and duplicate entries or an unknown pane
        // leave the order untouched.
        if (order.size !in listOf(3, 5) || order.distinct().size != order.size || pane !in order) {
            return order
        }
        val paneIndex = order.indexOf(pane)
        val reordered = order.toMutableList()
        // This is a swap rather than a move, so the displaced last pane takes the chosen pane's
        // old slot: [0, 1, 2] with pane 0 becomes [2, 1, 0], and a pane already last stays put.
        reordered[paneIndex] = order.last()
        reordered[order.lastIndex] = pane
        return reordered
    }

    /**
     * Navigate the currently displayed order: find [pane]'s slot, step with
     * [movePane] and return the pane in the new slot.
     */
    fun moveDisplayedPane(pane: Int, key: Dpad, order: List<Int>): Int {
        // A pane missing from the order starts from display position 0. An empty order makes
        // movePane return 0, which getOrElse misses, so the original pane comes back.
        val displayedIndex = order.indexOf(pane).coerceAtLeast(0)
        val moved = movePane(displayedIndex, key, order.size)
        return order.getOrElse(moved) { pane }
    }

    /**
     * Rows in display order. Five panes show the last order entry alone in
     * the middle row; other counts use rows of two.
     */
    fun displayRows(order: List<Int>): List<List<Int>> = when (order.size) {
        // For [a, b, c, d, e] this gives [[a, b], [e], [c, d]], which lines up with the 3 / 4 / 3
        // weights of rowWeights and with slot 4 as the middle row in movePane.
        5 -> listOf(order.take(2), listOf(order.last()), order.drop(2).take(2))
        else -> order.chunked(2)
    }

    /**
     * Proportional row weights for [count] panes: 3 / 4 / 3 for five panes,
     * equal rows otherwise.
     */
    fun rowWeights(count: Int): List<Float> = when (count) {
        // (count + 1) / 2 rounds up, so 3 panes get two rows, the second holding one pane.
        5 -> listOf(3f, 4f, 3f)
        else -> List((count + 1) / 2) { 1f }
    }

    /**
     * Largest 16:9 rectangle that fits in [width] x [height], as width to height.
     */
    fun featuredSize(width: Float, height: Float): Pair<Float, Float> {
        // Negative sizes become 0, so the result is never negative.
        val safeWidth = width.coerceAtLeast(0f)
        val safeHeight = height.coerceAtLeast(0f)
        // The width is capped by the height's 16:9 equivalent: 1920 x 800 gives min(1920, 1422.2),
        // so the result is 1422.2 wide and 800 high.
        val featuredWidth = minOf(safeWidth, safeHeight.times(16f).div(9f))
        return featuredWidth to featuredWidth.times(9f).div(16f)
    }

    /** The resize choice to use for [pane], defaulting to 4. */
    fun resizeFor(choices: Map<Int, Int>, pane: Int): Int = choices[pane] ?: 4

    /**
     * Move focus one step in [key]'s direction over a [count]-pane 2-column
     * grid, clamped to edges. Panes lay out row-major (pane `i` sits at row
     * `i / 2`, column `i % 2`). With five panes, Up and Down pass through
     * slot 4, the middle row.
     */
    fun movePane(pane: Int, key: Dpad, count: Int): Int {
        // An empty grid always reports position 0.
        if (count <= 0) return 0
        val last = count - 1
        // Out-of-range input is clamped first, so every result lies in 0..count-1.
        val cur = pane.coerceIn(0, last)
        // With five panes, Down runs 0 or 1 to 4 to 2, and Up runs 2 or 3 to 4 to 0, so leaving
        // slot 4 always lands in the left column. Left and Right fall through to the grid rules
        // below, where slot 4 has no neighbour.
        if (count == 5 && key in listOf(Dpad.Up, Dpad.Down)) {
            return when (key) {
                Dpad.Up -> {
                    when (cur) {
                        2, 3 -> 4
                        4 -> 0
                        else -> cur
                    }
                }
                Dpad.Down -> {
                    when (cur) {
                        0, 1 -> 4
                        4 -> 2
                        else -> cur
                    }
                }
                else -> cur
            }
        }
        return when (key) {
            Dpad.Up ->
                if (cur >= 2) cur - 2 else cur
            // Down moves only if a lower row exists and clamps into it: with 3 panes, Down from 1
            // gives 2 rather than 3.
            Dpad.Down ->
                if (cur / 2 < last / 2) (cur + 2).coerceAtMost(last) else cur
            Dpad.Left ->
                if (cur % 2 == 1) cur - 1 else cur
            // Right needs a right-hand neighbour, so the odd last pane of a 3-pane grid stays
            // where it is.
            Dpad.Right ->
                if (cur % 2 == 0 && cur + 1 < count) cur + 1 else cur
            else -> cur
        }
    }

    /**
     * Only the given playlist, never hidden categories, and with the PIN on
     * no adult channels.
     */
    fun channelAllowed(
        channel: Channel,
        playlistId: String?,
        hidden: Set<String>,
        pinOn: Boolean,
    ): Boolean = playlistId != null &&
        channel.playlistId == playlistId &&
        channel.categoryId !in hidden &&
        (!pinOn || (!channel.isAdult && !looksAdult(channel.name, channel.groupTitle)))

    /** Movies also honour hidden categories and, with the PIN on, restricted ones. */
    fun vodAllowed(
        item: VodItem,
        playlistId: String?,
        hidden: Set<String>,
        restricted: Set<String>,
        pinOn: Boolean,
    ): Boolean = playlistId != null &&
        item.playlistId == playlistId &&
        item.categoryId !in hidden &&
        (!pinOn || (item.categoryId !in restricted && !looksAdult(item.name, item.genre)))

    /**
     * Picker navigation. Both lists wrap independently, and entering the
     * channel column always selects its first row. Stale indices are clamped
     * before wrapping.
     */
    fun movePicker(
        state: NavState,
        key: Dpad,
        categories: Int,
        channels: Int,
    ): NavState {
        // Raising the upper bound to 0 makes an empty list clamp to index 0 instead of throwing on
        // an inverted range.
        val category = state.categoryIndex.coerceIn(0, (categories - 1).coerceAtLeast(0))
        val item = state.itemIndex.coerceIn(0, (channels - 1).coerceAtLeast(0))
        val clamped = state.copy(categoryIndex = category, itemIndex = item)
        return if (state.pane == NavPane.Categories) {
            when (key) {
                // Changing category resets the channel row, and floorMod wraps: Up from category 0
                // of 5 gives 4.
                Dpad.Up -> clamped.copy(
                    categoryIndex = if (categories <= 0) 0 else Math.floorMod(category - 1, categories),
                    itemIndex = 0,
                )
                Dpad.Down -> clamped.copy(
                    categoryIndex = if (categories <= 0) 0 else Math.floorMod(category + 1, categories),
                    itemIndex = 0,
                )
                // An empty channel list keeps focus in the category column.
                Dpad.Right -> if (channels > 0) clamped.copy(pane = NavPane.Content, itemIndex = 0) else clamped
                else -> clamped
            }
        } else {
            when (key) {
                Dpad.Up -> clamped.copy(itemIndex = if (channels <= 0) 0 else Math.floorMod(item - 1, channels))
                Dpad.Down -> clamped.copy(itemIndex = if (channels <= 0) 0 else Math.floorMod(item + 1, channels))
                // Going back left keeps the clamped item index; only entering the channel column
                // resets it.
                Dpad.Left -> clamped.copy(pane = NavPane.Categories)
                else -> clamped
            }
        }
    }

    /** Label for a total screen count; 0 means off. */
    fun label(total: Int): String = when (total) {
        0 -> "Off"
        2 -> "2 screens"
        4 -> "4 screens"
        5 -> "5 screens"
        else -> "$total screens"
    }

    /** Snap a screen count to the nearest supported one; 1 or less means off (0). */
    fun clamp(total: Int): Int =
        if (total <= 1) 0 else sizes.minBy { abs(it - total) }
}
