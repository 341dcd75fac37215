/*
 * Times StartupPreparation.duringIntro and checks IntroHandoff.awaitEnd against deferreds that
 * never complete or are already complete.
 */
package tv.q.player.ui.nav

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// In the Robolectric sandbox: a timeout makes kotlinx.coroutines look for android.os.Build.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BootRulesTest {
    @Test
    fun splashAndTargetReadOverlap() = runBlocking {
        val t0 = System.nanoTime()
        assertEquals("home", StartupPreparation.duringIntro(300) { delay(300); "home" })
        val ms = (System.nanoTime() - t0) / 1_000_000
        // The longer of the two, not their sum.
        assertTrue("took $ms ms", ms in 300 until 550)
        val t1 = System.nanoTime()
        StartupPreparation.duringIntro(300) { "fast" }
        // A read that returns at once still waits for the full intro.
        assertTrue((System.nanoTime() - t1) / 1_000_000 >= 300)
    }

    @Test
    fun introWaitsOnlyWhenRequiredAndGivesUpAfterTheTimeout() = runBlocking {
        val never = CompletableDeferred<Unit>()
        // When the wait is not required, awaitEnd returns Unit even though the deferred never
        // completes. When it is required with a 100 ms timeout, it gives null.
        assertEquals(Unit, IntroHandoff.awaitEnd(false, never, 10_000))
        assertNull(IntroHandoff.awaitEnd(true, never, 100))
        assertEquals(Unit, IntroHandoff.awaitEnd(true, CompletableDeferred(Unit), 10_000))
    }
}
