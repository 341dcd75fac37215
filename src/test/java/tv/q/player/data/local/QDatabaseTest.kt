/*
 * Runs QDatabase in memory under Robolectric. One test stores the demo catalogue through the
 * playlist and catalogue DAOs and reads it back through their queries: visible channels,
 * categories, episodes, series and VOD by kind. The other checks that search history keeps one row
 * per query, newest first, and trims to a count. JUnit makes a new instance for each test, so each
 * test gets its own empty database, which is closed afterwards.
 */
package tv.q.player.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.model.MediaKind
import tv.q.player.demo.DemoCatalog

// QApp is not in the build yet, so a plain Application hosts these tests.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QDatabaseTest {
    /**
     * allowMainThreadQueries lets the DAO calls run on the test's own thread inside runBlocking,
     * and nothing is written to disk.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), QDatabase::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    @Test
    fun demoCatalogueIsStoredAndReadThroughTheCatalogQueries() = runBlocking {
        // now is passed in, not read from the clock, so the built pack does not depend on when the
        // test runs.
        val pack = DemoCatalog.build(now = 1_000_000_000L)
        db.playlistDao().upsert(pack.playlist)
        db.catalogDao().replaceLive(pack.playlist.id, pack.categories, pack.channels)
        db.catalogDao().upsertVod(pack.vod)
        db.catalogDao().upsertEpisodes(pack.seriesEpisodes)

        assertEquals("demo", db.playlistDao().active()?.id)
        // "lab" is excluded; the other five channels come in channel-number order.
        val visible = db.catalogDao()
            .observeVisibleChannelsLimited("demo", listOf("demo-cat-lab"), skipAdult = true, limit = 50).first()
        assertEquals(listOf("bbb", "sintel", "tos", "elephants", "forbigger"), visible.map { it.remoteId })
        assertEquals(listOf("Featured", "Films", "Documentaries", "Lab"),
            db.catalogDao().observeLiveCategories("demo").first().map { it.name })
        assertEquals(MediaKind.LIVE, db.catalogDao().observeLiveCategories("demo").first().first().kind)
        // Episodes come in season, then episode order.
        assertEquals(listOf(1, 2, 3), db.catalogDao().episodes("demo-vod-woodland").map { it.episodeNum })
        assertEquals("demo-vod-woodland", db.catalogDao().seriesById("demo-vod-woodland")?.id)
        // seriesById finds series only, so the id of a plain VOD item gives null.
        assertEquals(null, db.catalogDao().seriesById("demo-vod-v-bbb"))
        // The model queries carry the renamed columns over to the model fields.
        val lab = db.catalogDao().observeChannels("demo", "demo-cat-lab", -1).first()
        // Lab's two channels keep their channel numbers 5 and 6, after the five visible ones.
        assertEquals(listOf("mux" to 5, "bipbop" to 6), lab.map { it.remoteId to it.number })
        assertEquals("s1.q", lab.first().tvgId)
        // ALL does not filter by category, so it returns all seven channels: the five above and
        // Lab's two.
        assertEquals(7, db.catalogDao().observeChannels("demo", "ALL", 50).first().size)
        // The kind is passed as its name text, and a limit of 1 gives exactly one series row.
        assertEquals(MediaKind.SERIES, db.catalogDao().observeVodByKind("demo", "SERIES", 1).first().single().kind)
    }

    @Test
    fun searchHistoryKeepsTheNewestQueriesOnce() = runBlocking {
        val dao = db.searchHistoryDao()
        dao.upsert(SearchHistoryEntity("news", 1))
        dao.upsert(SearchHistoryEntity("films", 2))
        // Upserting news again at time 3 replaces its row instead of adding one, which moves it
        // ahead of films (2).
        dao.upsert(SearchHistoryEntity("news", 3))
        assertEquals(listOf("news", "films"), dao.observe().first())
        // trim keeps only the newest rows up to the count; here that is news at 3.
        dao.trim(keep = 1)
        assertEquals(listOf("news"), dao.observe().first())
    }
}
