/*
 * Click callback that reports a pick in zone 2 by calling the shared onPick with zone 2 and the
 * stored index.
 */
package tv.q.player.ui.recordings

internal class CinemaLayoutPickSecond(
    private val `$onPick`: (zone:Int, idx:Int) -> Unit,
    private val `$i`: Int,
) : () -> Unit {
    override fun invoke() {
        `$onPick`(2, `$i`)
    }
}
