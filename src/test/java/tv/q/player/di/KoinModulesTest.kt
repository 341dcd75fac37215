/*
 * Boots the app's Koin module under Robolectric and checks that every screen's view model can be
 * built from it. It also checks that QRepository resolves to a single shared instance.
 */
package tv.q.player.di

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.guide.GuideViewModel
import tv.q.player.ui.home.HomeViewModel
import tv.q.player.ui.live.LiveViewModel
import tv.q.player.ui.player.PlayerViewModel
import tv.q.player.ui.search.SearchViewModel
import tv.q.player.ui.settings.SettingsViewModel
import tv.q.player.ui.vod.VodViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KoinModulesTest {
    /**
     * Koin keeps one global context, so it must be stopped after each test or the next startKoin
     * fails because Koin is already started.
     */
    @After fun stop() = stopKoin()

    // Every screen's view model resolves from the one graph, over one shared repository.
    @Test fun graphBuildsEachScreensViewModelOverOneRepository() {
        val koin = startKoin {
            // The module needs an Android context, taken here from Robolectric's application.
            androidContext(ApplicationProvider.getApplicationContext())
            modules(appModule)
        }.koin
        listOf(HomeViewModel::class, LiveViewModel::class, GuideViewModel::class, VodViewModel::class,
            SearchViewModel::class, SettingsViewModel::class, PlayerViewModel::class).forEach { koin.get<Any>(it) }
        // assertSame rather than assertEquals proves the two lookups return one instance, not two
        // equal copies.
        assertSame(koin.get<QRepository>(), koin.get<QRepository>())
    }
}
