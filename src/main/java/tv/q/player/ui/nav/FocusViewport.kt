/*
 * Turns a focused row's laid-out position into a scroll move. An out-of-range target or an empty
 * viewport gives None, and a row that is not laid out gives a jump to its index.
 */
package tv.q.player.ui.nav

/**
 * Where to scroll so the focused row stays visible.
 *
 * The result is a [Move]: [Move.To] when the target is not laid out,
 * [Move.By] with a pixel delta, or [Move.None] when nothing needs to move.
 * A row taller than the viewport anchors the viewport edge on its side.
 */
object FocusViewport {
    sealed interface Move {
        data class By(val pixels: Int) : Move
        data object None : Move
        data class To(val index: Int) : Move
    }

    fun follow(
        target: Int,
        count: Int,
        offset: Int?,
        size: Int,
        start: Int,
        end: Int,
    ): Move = when {
        target !in 0 until count -> Move.None
        end <= start -> Move.None
        // A null offset means the row is not laid out, so no pixel delta can be computed.
        offset == null -> Move.To(target)
        else -> oversizedDelta(offset, offset + size, size, start, end)
    }

    private fun oversizedDelta(offset: Int, end: Int, size: Int, vpStart: Int, vpEnd: Int): Move {
        val delta = if (size > vpEnd - vpStart) {
            when {
                // An oversized row that already covers the start scrolls only if its bottom leaves
                // a gap: offset -150, size 300 and viewport 0..200 give end 150 and By(-50).
                offset <= vpStart -> if (end < vpEnd) end - vpEnd else 0
                else -> offset - vpStart
            }
        } else {
            when {
                offset < vpStart -> offset - vpStart
                end > vpEnd -> end - vpEnd
                else -> 0
            }
        }
        return if (delta == 0) Move.None else Move.By(delta)
    }
}
