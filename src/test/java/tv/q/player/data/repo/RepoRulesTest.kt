/*
 * Tests the repository's plain rule objects without Android or a database: guide channel matching,
 * manual server URL cleanup and storage, retried catalogue fetches, and the shared, expiring
 * series-info cache. The cache takes a clock function, so expiry can be moved by hand.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

class RepoRulesTest {
    @Test
    fun guideChannelsMatchByTvgIdThenNameThenNormalisedName() {
        val index = EpgMatch.index(
            listOf(
                EpgMatch.ChannelKey("1", "BBC One HD", "bbc1.uk"),
                EpgMatch.ChannelKey("2", "UK: Sky News", null),
                EpgMatch.ChannelKey("3", "Other", "BBC1.UK"), // same tvg-id: the first keeps it
            ),
        )
        // Spaces and letter case are ignored for tvg-id, so " BBC1.uk " reaches channel 1.
        assertEquals("1", index.resolve(" BBC1.uk ", null))
        assertEquals("2", index.resolve("unknown", "sky news"))
        // Neither the tvg-id nor the plain name matches, so only the normalised name can link "UK
        // BBC One" to "BBC One HD".
        assertEquals("1", index.resolve("uk.bbcone", "UK BBC One"))
        assertNull(index.resolve("zz", "ab"))
    }

    @Test
    fun manualServerBasesAreNormalisedAndListsDeduplicated() {
        assertEquals("http://example.com/api", ManualServers.base(" example.com/api/ "))
        assertNull(ManualServers.base("ftp://example.com"))
        assertNull(ManualServers.base("http://u:p@example.com"))
        assertNull(ManualServers.base("http://example.com/?x=1"))
        val raw = ManualServers.encode(
            listOf(ManualServer("A", "http://a.test"), ManualServer("B", "http://a.test/"), ManualServer("C", "bad://x")),
        )
        // Only A survives the round trip: B has the same base once normalised, and C is invalid.
        assertEquals(listOf(ManualServer("A", "http://a.test")), ManualServers.decode(raw))
        assertEquals(emptyList<ManualServer>(), ManualServers.decode("not json"))
    }

    @Test
    fun catalogueFetchRetriesServerAndIoFailuresOnly() = runBlocking {
        var calls = 0
        val flaky = CatalogueFetch.fetch {
            calls++
            if (calls < 3) throw IOException("reset") else "ok"
        }
        assertEquals(Result.success("ok"), flaky)
        // Two IOExceptions then success make three calls; a 503 also ends at three calls, while a
        // 404 stops after one.
        assertEquals(3, calls)

        calls = 0
        val notFound = CatalogueFetch.fetch<String> {
            calls++
            throw HttpException(Response.error<String>(404, "".toResponseBody()))
        }
        assertTrue(notFound.isFailure)
        assertEquals(1, calls)

        calls = 0
        val down = CatalogueFetch.fetch<String> {
            calls++
            throw HttpException(Response.error<String>(503, "".toResponseBody()))
        }
        assertTrue(down.isFailure)
        assertEquals(3, calls)
    }

    @Test
    fun seriesInfoCacheSharesOneFetchExpiresAndDoesNotKeepFailures() = runBlocking {
        var now = 0L
        val cache = SeriesInfoCache<String>(nowMs = { now })
        var fetches = 0
        val gate = CompletableDeferred<Unit>()
        // The first loader waits on gate, so the second get arrives during the fetch and is
        // expected to share it rather than run its own loader.
        val first = async { cache.get("s") { fetches++; gate.await(); "v$fetches" } }
        yield()
        val second = async { cache.get("s") { fetches++; "other" } }
        yield()
        gate.complete(Unit)
        assertEquals("v1", first.await())
        assertEquals("v1", second.await())
        // Ten minutes on the hand-set clock lets the entry expire, so the loader runs again.
        now = 10 * 60_000L
        assertEquals("v2", cache.get("s") { fetches++; "v$fetches" })

        // A failure is not stored: the next get for e runs its loader.
        val failed = runCatching { cache.get("e") { throw IOException("down") } }
        assertTrue(failed.isFailure)
        assertEquals("back", cache.get("e") { "back" })
    }
}
