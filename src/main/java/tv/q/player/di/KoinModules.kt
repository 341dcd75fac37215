/*
 * Wires the app's Koin object graph: shared singletons for parsing, networking, storage, playback,
 * recording, reminders and EPG refresh, plus view model factories for each screen. Each get()
 * resolves lazily by parameter type, so declaration order doesn't matter.
 */
package tv.q.player.di

import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module
import tv.q.player.data.epg.EpgRefreshScheduler
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.RecordingTap
import tv.q.player.player.ReminderStore
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.guide.GuideViewModel
import tv.q.player.ui.home.HomeViewModel
import tv.q.player.ui.live.LiveViewModel
import tv.q.player.ui.player.MultiViewMemory
import tv.q.player.ui.player.PlayerViewModel
import tv.q.player.ui.search.SearchViewModel
import tv.q.player.ui.settings.SettingsViewModel
import tv.q.player.ui.vod.VodViewModel

val appModule: Module = module {
    single {
        // Lenient decoding: unknown keys are skipped, a null or invalid value for a non-null field
        // with a default takes that default, and with explicitNulls off, nulls are not encoded and
        // absent nullable fields decode as null.
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            explicitNulls = false
        }
    }
    // newBuilder shares the base client's connection pool and dispatcher, and the interceptor is
    // added only to this injected copy.
    single<OkHttpClient> { QRepository.okHttp().newBuilder().addInterceptor(RecordingTap.interceptor).build() }
    single { QDatabase.create(androidContext()) }
    single { SettingsStore(androidContext()) }
    single { QRepository(get(), get(), get(), get()) }
    single { PlaybackSession(androidApplication(), get()) }
    single { RecordingManager(androidApplication(), get(), get(), get(), get()) }
    single { ReminderStore(androidApplication(), get()) }
    single { EpgRefreshScheduler(get(), get()) }
    single { GuideDesk() }
    single { MultiViewMemory() }

    // Each owner gets its own view model, unlike the singles above.
    viewModel { HomeViewModel(get(), get(), get()) }
    viewModel { LiveViewModel(get(), get()) }
    viewModel { GuideViewModel(get(), get(), get()) }
    viewModel { VodViewModel(get()) }
    viewModel { SearchViewModel(get()) }
    viewModel { SettingsViewModel(get(), get()) }
    viewModel { PlayerViewModel(androidApplication(), get(), get(), get(), get(), get(), get()) }
}
