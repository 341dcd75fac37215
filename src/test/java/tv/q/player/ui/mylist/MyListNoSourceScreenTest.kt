/*
 * With no source seeded, the page must show its choose-a-playlist prompt, hold focus for keys, and
 * report Hub.Home on Back.
 */
package tv.q.player.ui.mylist

import android.view.KeyEvent
import org.junit.Test
import tv.q.player.ui.components.Hub

/** The My Q page before any source is chosen. */
class MyListNoSourceScreenTest : MyListPageDriver() {
    @Test
    fun withNoSourceBackStillLeadsHome() {
        compose()
        waitFor("the page asks for a source") { texts().contains("Choose a playlist to use your library") }
        waitFor("the page takes the keys") { activity.window.decorView.findFocus() != null }
        press(KeyEvent.KEYCODE_BACK)
        waitFor("Back leads Home") { hubs.contains(Hub.Home) }
    }
}
