/*
 * Click callback that reports a pick in zone 1 by calling the shared onPick with zone 1 and the
 * stored index.
 */
package tv.q.player.ui.recordings

internal class CinemaLayoutPickFirst(
    private val `$onPick`: (zone:Int, idx:Int) -> Unit,
    private val `$i`: Int,
) : () -> Unit {
    override fun invoke() {
        `$onPick`(1, `$i`)
    }
}
