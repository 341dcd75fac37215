/*
 * Actions a transport button can trigger; None marks an empty slot.
 */
package tv.q.player.ui.player

/** One transport action. */
enum class TransportAction {
    /** Neutral slot with no action. */
    None,

    Previous,
    SeekBack,
    TogglePlay,
    SeekForward,
    Next,
}
