/*
 * Checks HomeViewModel's rails over the demo catalogue in the repository, settings and app that
 * InMemoryRepo supplies, polling ui with runUntil instead of composing a screen.
 */
package tv.q.player.ui.home

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.repo.InMemoryRepo
import tv.q.player.player.PlaybackSession
import tv.q.player.player.runUntil

/** Home's frame from the demo catalogue, and the continue history it clears. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeViewModelTest : InMemoryRepo() {
    @Test
    fun railsFillFromTheCatalogueAndTheContinueHistoryClears() {
        runBlocking { repo.seedDemo() }
        val vm = HomeViewModel(repo, settings, PlaybackSession(app, OkHttpClient()))
        // Waits for ready and for every non-live rail, including continue, so the clear is seen
        // against a filled continue rail.
        runUntil { vm.ui.value.let { it.ready && it.movies.isNotEmpty() && it.series.isNotEmpty() && it.continueWatching.isNotEmpty() } }
        vm.clearContinueHistory()
        runUntil { vm.ui.value.continueWatching.isEmpty() }
        // Clearing the continue history leaves the movie rail untouched.
        assertTrue(vm.ui.value.movies.isNotEmpty())
    }

    @Test
    fun theHeroAndTheLiveRailCarryNowAndNext() {
        // One zap gives the live rail a channel for the hero to show.
        runBlocking { repo.seedDemo(); repo.recordZap(repo.observeLiveChannels("ALL").first().first()) }
        val vm = HomeViewModel(repo, settings, PlaybackSession(app, OkHttpClient()))
        // The live rail's first entry needs a now programme and the hero a next one, both drawn
        // from the demo EPG.
        runUntil { vm.ui.value.liveNow.firstOrNull()?.second?.now != null && vm.ui.value.hero.nowNext.next != null }
        // The hero shows the same channel that leads the live rail.
        assertEquals(vm.ui.value.liveNow.first().first.id, vm.ui.value.hero.channel?.id)
    }
}
