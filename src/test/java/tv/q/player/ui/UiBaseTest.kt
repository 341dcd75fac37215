/*
 * Drives the app's TV navigation pieces inside a bare ComponentActivity using raw key events. key
 * dispatches one event and idles the main looper so Compose has handled it before the next, and
 * press sends a down followed by an up. The tests check three things. TvNavFrame moves through
 * content rows and reports picks and back presses. TvMenuOverlay selects only on an OK whose press
 * it saw and closes once on a held back. HubChip lays out, takes focus and clicks.
 */
package tv.q.player.ui

import android.app.Application
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.tv.material3.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tv.q.player.ui.components.HubChip
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.TvNavFrame

// A plain Application: these parts need none of QApp's wiring.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiBaseTest {
    /**
     * setup takes the activity through create, start and resume, so setContent can compose
     * straight away.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
        // A repeat count above 0 marks the event as part of a key being held down.
        activity.dispatchKeyEvent(KeyEvent(0L, 0L, action, code, repeat))
        // Without idling, the next key would reach a composition that has not yet applied this
        // one.
        ShadowLooper.idleMainLooper()
    }

    private fun press(code: Int) {
        key(code)
        key(code, KeyEvent.ACTION_UP)
    }

    @Test
    fun navFrameMovesTheHighlightAndSelects() {
        val picked = mutableListOf<Int>()
        var backs = 0
        activity.setContent {
            var nav by remember { mutableStateOf(NavState(NavPane.Content)) }
            val layout = NavLayout(NavLayout.Kind.Live, hubCount = 2, itemCount = 3, columns = 1)
            // The pick callback reads nav when it is called, so it records the row highlighted at
            // that moment.
            TvNavFrame(layout, nav, { nav = it }, { picked += nav.itemIndex }, { backs++; true }) {
                Column { repeat(3) { i -> NavHighlightBox(false, nav.pane == NavPane.Content && nav.itemIndex == i, {}) { Text("row $i") } } }
            }
        }
        ShadowLooper.idleMainLooper()
        // Starting at row 0, two downs reach row 2, the third has nowhere to go with three rows in
        // one column, and the centre press then picks index 2.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // BACK goes to the frame's back callback, which is counted once.
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf(2), picked)
        assertEquals(1, backs)
    }

    @Test
    fun menuOkFiresOnArmedReleaseAndBackCloses() {
        val picked = mutableListOf<String>()
        var closes = 0
        val items = listOf(TvMenuItem("play", "Play"), TvMenuItem("rec", "Record"), TvMenuItem("exit", "Exit app"))
        activity.setContent { TvMenuOverlay("Channel", items, 0, { picked += it.id }, { closes++ }) }
        ShadowLooper.idleMainLooper()
        // An OK held before the menu opened arrives as repeats and its release: neither selects.
        key(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 3)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        // DOWN moves from Play to Record, and this OK is the first press the menu saw begin, so it
        // selects rec.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A held BACK sends a down, a repeat and an up, yet closes the menu only once.
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_BACK, repeat = 1)
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertEquals(listOf("rec"), picked)
        assertEquals(1, closes)
    }

    @Test
    fun chipDrawsTakesFocusAndClicks() {
        val clicked = mutableListOf<String>()
        var width = 0
        activity.setContent {
            val first = remember { FocusRequester() }
            // A measured width above 0 shows the chips were laid out.
            Row(Modifier.onSizeChanged { width = it.width }) {
                HubChip("Xtream Codes", true, focusRequester = first) { clicked += "xtream" }
                HubChip("M3U URL", false) { clicked += "m3u" }
            }
            // Focus is requested after the first composition, so the first chip holds focus before
            // any key is sent.
            LaunchedEffect(Unit) { first.requestFocus() }
        }
        ShadowLooper.idleMainLooper()
        // RIGHT moves focus to the M3U chip and ENTER clicks the focused chip, so only m3u is
        // recorded.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_ENTER)
        assertTrue(width > 0)
        assertEquals(listOf("m3u"), clicked)
    }
}
