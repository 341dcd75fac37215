/*
 * Names the four outcomes a reorder attempt can report.
 */
package tv.q.player.data.library

enum class ReorderResult {
    Saved,
    Unchanged,
    Stale,
    NotVerified,
}
