/*
 * Four constant outcomes, with no data or behaviour beyond their names.
 */
package tv.q.player.ui.player

/**
 * What pressing the live-player Record key should do.
 */
enum class LiveRecordAction {
    None,
    Start,
    Stop,
    Busy,
}
