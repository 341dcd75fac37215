/*
 * Checks that LiveViewModel, over the seeded demo repository from the InMemoryRepo base, narrows
 * its channels to one chosen category and records the last channel remembered there. Two IO
 * collectors keep the channels and lastCatMap flows collected while runUntil polls their values,
 * and the test waits for memoryReady before it sets the filter.
 */
package tv.q.player.ui.live

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.repo.InMemoryRepo
import tv.q.player.player.runUntil

/** Live TV lists the channels of the chosen category and keeps the last one per category. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveViewModelTest : InMemoryRepo() {
    @Test
    fun aCategoryListsItsChannelsAndRemembersTheLastOne() {
        val cat = runBlocking { repo.seedDemo(); repo.visibleLiveCategories.first().last() }
        val vm = LiveViewModel(repo, settings)
        val watchers = CoroutineScope(Dispatchers.IO)
        watchers.launch { vm.channels.collect {} }
        watchers.launch { vm.lastCatMap.collect {} }
        runUntil { vm.memoryReady.value }
        vm.setFilter(cat.id)
        runUntil { vm.channels.value.isNotEmpty() && vm.channels.value.all { it.categoryId == cat.id } }
        val ch = vm.channels.value.last()
        vm.rememberChannel(ch)
        runUntil { vm.lastInCategory(cat.id) == ch.id }
        // Cancelling the watchers ends both collectors so they do not outlive the test.
        watchers.cancel()
    }
}
