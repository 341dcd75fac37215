/*
 * Builds MainActivity from a clean start with Koin running the app module, then steps the main
 * looper in 50 ms slices with real sleeps so the splash and background work can finish. It gathers
 * the text of every Compose semantics node under the decor view to check that the login gate
 * shows. It then asks the window for default focus and sends a D-pad DOWN press and release tagged
 * with a D-pad input device. The focused node's text must move from the box-name field to the
 * email field.
 */
package tv.q.player.ui.nav

import android.app.Application
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import tv.q.player.MainActivity
import tv.q.player.di.appModule

/** The start: MainActivity from a clean start shows the first route, and it takes the D-pad. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class QRootScreenTest {
    /**
     * Each test starts Koin globally, so it must be stopped here or the next startKoin fails
     * because a context is already running.
     */
    @After fun stop() = stopKoin()

    /**
     * Flattens a semantics tree depth-first, parent before children, so a node with two leaf
     * children yields three entries.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * A Compose root contributes its whole unmerged tree, which keeps each text node separate from
     * its parent. Other ViewGroups recurse into their children, and plain views contribute
     * nothing.
     */
    private fun nodes(v: View): List<SemanticsNode> =
        if (v is RootForTest) all(v.semanticsOwner.unmergedRootSemanticsNode)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { nodes(g.getChildAt(it)) } }.orEmpty()

    /**
     * Nodes without a Text property give an empty list rather than null.
     */
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    @Test fun cleanStartOpensTheLoginRouteAndItTakesTheDpad() {
        startKoin { androidContext(ApplicationProvider.getApplicationContext()); modules(appModule) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Each slice sleeps for real so other threads progress, then runs main-looper work due
        // within 50 ms. 3000 ms makes 60 slices, and anything under 50 makes none.
        fun idle(ms: Long) = repeat((ms / 50).toInt()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // Takes each focused node together with all its descendants, so a field's label on a child
        // node still counts as focused text.
        fun focused() = nodes(root).filter { it.config.getOrNull(SemanticsProperties.Focused) == true }.flatMap { all(it) }.flatMap { texts(it) }
        idle(3000)
        // No playlist yet: past the splash, the Q-account gate of the login route.
        assertTrue(nodes(root).flatMap { texts(it) }.contains("Link your Q Player account"))
        // An arrow with nothing focused focuses the window (as ViewRootImpl does), landing on the first field.
        root.restoreDefaultFocus()
        assertEquals(listOf("Box name, such as Office"), focused())
        // A remote's DOWN leaves the text field for the next one.
        val remote = InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_DPAD).build()
        // The device id 7 matches the built remote, and the shadow's device is set to that remote
        // so the event reads as coming from a D-pad source.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            activity.dispatchKeyEvent(KeyEvent(0L, 0L, action, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, 7, 0, 0, InputDevice.SOURCE_DPAD)
                .also { Shadow.extract<ShadowInputEvent>(it).setDevice(remote) })
        }
        // Six slices let the focus move settle before it is read.
        idle(300)
        assertEquals(listOf("Email"), focused())
    }
}
