/*
 * Turns horizontal touch drags over the guide into whole time-slot shifts. Drag distance builds up
 * in remainder, which is reset to zero at drag start, end and cancel. Each move hands it to
 * TouchMove.consumeDrag with the slot width and keeps the leftover that comes back. The current
 * shiftSlots callback is called only for nonzero shifts.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import tv.q.player.ui.input.TouchMove

class GuideChromeDragHandler(
    private val shiftSlots: State<(Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() { var remainder = 0f
        detectHorizontalDragGestures(
            onDragStart = { remainder = 0f },
            onDragEnd = { remainder = 0f },
            onDragCancel = { remainder = 0f },
        ) { change, dragAmount ->
            change.consume(); remainder += dragAmount
            // width of one of the six time slots beside the channel column
            val slotPx = (size.width - ChannelColWidth.toPx()) / 6
            // For example, a 1000 px wide area with a 160 px channel column gives 140 px slots.
            val (shift, r) = TouchMove.consumeDrag(remainder, slotPx); remainder = r
            // shiftSlots is read at every move, so the latest callback is used without restarting
            // the gesture loop.
            if (shift != 0) shiftSlots.value(shift)
        } }
}
