/*
 * Click callback that reports a pick in zone 3 by calling the shared onPick with zone 3 and the
 * stored index.
 */
package tv.q.player.ui.recordings

internal class CinemaLayoutPickThird(
    private val `$onPick`: (zone:Int, idx:Int) -> Unit,
    private val `$i`: Int,
) : () -> Unit {
    override fun invoke() {
        `$onPick`(3, `$i`)
    }
}
