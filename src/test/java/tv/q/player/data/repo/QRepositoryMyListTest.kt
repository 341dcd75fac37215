/*
 * Drives QRepository's My List features against the QStubServer M3U playlist and, for movies,
 * against the seeded demo catalogue. It covers bulk group ticks from an autosave session,
 * reordering favourite TV groups by snapshot, backup export and restore, user lists, and the FAV
 * and HISTORY movie views. The server and the in-memory database are created per test instance and
 * closed after each test.
 */
package tv.q.player.data.repo

import QStubServer
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.library.ReorderResult
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore

/** My List, user lists and the watch history, through QRepository on an M3U source of the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QRepositoryMyListTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = QStubServer.start(0, File("../stubs/server/data"))
    private val db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
    private val repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true; isLenient = true }, SettingsStore(ctx))

    @After
    fun stop() {
        db.close()
        server.stop(0)
    }

    /**
     * Blocking wrapper that returns the new playlist id; the URL asks the stub for an m3u_plus
     * list with the demo credentials.
     */
    private fun addM3u() = runBlocking {
        repo.addM3u("Home", "${QStubServer.origin(server)}/get.php?username=demo&password=demo123&type=m3u_plus&output=ts", null, null, true)
    }

    /**
     * Looks up a live category id by name; first throws NoSuchElementException when none matches.
     */
    private suspend fun category(name: String) = repo.liveCategories.first().first { it.name == name }.id

    @Test
    fun bulkTicksSaveGroupsThatReorderAndReadBack() = runBlocking {
        val id = addM3u()
        val news = category("News")
        val kids = category("Kids")
        val session = checkNotNull(repo.captureMyListAutosave("add-group"))
        // The session's snapshot is expected to hold three entries before any tick is saved.
        assertEquals(3, session.snapshot.entries.size)
        assertEquals(QRepository.MyListBulkResult.Saved, repo.saveMyListTicks(session, mapOf(news to true, kids to true)))
        // Ticked groups read back as news then kids, the order of the ticks map.
        assertEquals(listOf(news, kids), repo.libraryScope.first().tvCategoryIds)

        val snapshot = checkNotNull(repo.captureReorder(ReorderLane.FavouriteTvGroups, listOf(news, kids)))
        assertEquals(ReorderResult.Saved, repo.commitReorder(snapshot, listOf(kids, news)))
        // Committing the same snapshot a second time reports Stale and leaves the saved order of
        // kids then news in place.
        assertEquals(ReorderResult.Stale, repo.commitReorder(snapshot, listOf(news, kids)))
        assertEquals(listOf(kids, news), repo.libraryScope.first().tvCategoryIds)
        // A new capture against the current order succeeds.
        assertNotNull(repo.captureReorder(ReorderLane.FavouriteTvGroups, listOf(kids, news)))
        assertEquals(id, snapshot.playlistId)
    }

    @Test
    fun backupRestoresRemovedFavourites() = runBlocking {
        addM3u()
        val news = repo.observeLiveChannels("ALL").first().first { it.name == "Q News" }
        assertTrue(repo.setFavourite(news.id, MediaKind.LIVE, true))
        // The backup is taken while News is a favourite, so restoring it after the removal brings
        // the favourite back.
        val backup = checkNotNull(repo.exportMyListBackup())
        repo.setFavourite(news.id, MediaKind.LIVE, false)
        assertFalse(repo.isFavourite(news.id))
        // Only the start of the returned message is checked.
        assertTrue(repo.restoreMyListBackup(repo.prepareMyListRestore(backup)).startsWith("My Q restored"))
        assertTrue(repo.isFavourite(news.id))
    }

    @Test
    fun userListsHoldTheirItems() = runBlocking {
        addM3u()
        val (news, world) = repo.observeLiveChannels("ALL").first().filter { it.name in setOf("Q News", "World 24") }
        // The name is stored trimmed, so "  Evening " reads back as Evening.
        val list = repo.createUserList("  Evening ", MediaKind.LIVE)
        assertEquals(listOf("Evening"), repo.observeUserLists("LIVE").first().map { it.name })
        repo.addToList(list, news.id)
        repo.addToList(list, world.id)
        // A LIST:<id> filter returns the list's channels in the order they were added.
        assertEquals(listOf(news.id, world.id), repo.observeLiveChannels("LIST:$list").first().map { it.id })
        repo.removeFromList(list, news.id)
        assertEquals(listOf(world.id), repo.observeLiveChannels("LIST:$list").first().map { it.id })
        repo.deleteUserList(list)
        assertTrue(repo.observeAllUserLists().first().isEmpty())
    }

    @Test
    fun favouriteMovieShowsInMyList() = runBlocking {
        repo.seedDemo()
        val movie = db.catalogDao().vod("demo", "MOVIE").last()
        assertTrue(repo.toggleFavourite(movie.id, MediaKind.MOVIE))
        assertEquals(listOf(movie.id), repo.observeVod("MOVIE", "FAV").first().map { it.id })
    }

    @Test
    fun watchedMovieShowsInHistory() = runBlocking {
        repo.seedDemo()
        val movie = db.catalogDao().vod("demo", "MOVIE").last()
        val epoch = repo.prepareProgressForPlayback(movie.id, MediaKind.MOVIE, fromStart = false).epoch
        // A save at 300 000 of 600 000 ms is expected to put the movie in the HISTORY view.
        repo.saveProgress(movie.id, MediaKind.MOVIE, 300_000, 600_000, movie.name, movie.poster, movie.streamUrl, epoch)
        assertTrue(movie.id in repo.observeVod("MOVIE", "HISTORY").first().map { it.id })
    }
}
