/*
 * Padding around the hub bar row, in dp; the end inset is the widest.
 */
package tv.q.player.ui.components

object HubBarInsets {
    const val StartDp = 16
    const val EndDp = 48
    const val TopDp = 10
    const val BottomDp = 12
}
