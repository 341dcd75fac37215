package tv.q.player.ui.vod

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/** The VOD jobs through VodViewModel over the demo catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VodJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: QDatabase
    private lateinit var repo: QRepository

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
        repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, SettingsStore(ctx))
        runBlocking { repo.seedDemo() }
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun movieDetailSuggestsOtherMoviesOfItsCategory() = runBlocking {
        val vm = VodViewModel(repo)
        val movie = vm.cachedDetail("demo-vod-v-bbb")!!
        val related = vm.movieRecommendations(movie).first().map { it.id }.sorted()
        assertEquals(listOf("demo-vod-v-elephants", "demo-vod-v-sintel", "demo-vod-v-tos"), related)
        val series = vm.cachedDetail("demo-vod-woodland")!!
        assertEquals(emptyList<Any>(), vm.movieRecommendations(series).first())
    }

    @Test
    fun trailerOpensTheTrailerPageWhichHandsAnUnplayableLinkToYoutube() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(YoutubeTrailer.open(from, "https://youtu.be/dQw4w9WgXcQ", "Sintel", "movie"))
        val page = shadowOf(from).nextStartedActivity
        assertEquals(TrailerActivity::class.java.name, page.component?.className)
        val trailer = Robolectric.buildActivity(TrailerActivity::class.java, page).setup().get()
        val outside = shadowOf(trailer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        // YoutubeTrailer's id pattern is a blank literal, so no link yields a playable id.
        assertEquals("www.youtube.com", outside.data?.host)
        assertTrue(trailer.isFinishing)
    }
}
