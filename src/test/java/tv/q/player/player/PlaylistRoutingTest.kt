/*
 * Checks PlaylistRouting's failover for an Xtream source. An OkHttp client decorated by it should
 * retry on the playlist's next manual server when the first answers 503. An Owner tag should keep
 * that owner's later requests on the server that worked. down always answers 503 and up always
 * answers 200 ok, so their path lists show where each request really went.
 */
package tv.q.player.player

import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.q.player.data.local.PlaylistEntity

class PlaylistRoutingTest {
    private val down = TestServer { TestServer.reply(it, 503, ByteArray(0)) }
    private val up = TestServer { TestServer.reply(it, 200, "ok".toByteArray()) }

    /**
     * The routing table is global, so update(emptyList()) clears it and no playlist carries into
     * other tests.
     */
    @After
    fun stop() { down.close(); up.close(); PlaylistRouting.update(emptyList()) }

    /**
     * The main server and manual server A point at down, and B points at up. preferred lets a test
     * mark one base as preferred.
     */
    private fun playlist(preferred: String = "") = PlaylistEntity(
        id = "p1", name = "Provider", type = "XTREAM", server = "${down.base}/a", username = "u", password = "p",
        m3uUrl = null, userAgent = null, epgUrl = null, isActive = true, lastRefreshedAt = 0L,
        manualServersJson = """[{"label":"A","base":"${down.base}/a"},{"label":"B","base":"${up.base}/b"}]""",
        preferredServer = preferred,
    )

    /**
     * The tag, keyed by the Owner class, says which owner a request belongs to. The code and body
     * are read inside use so the response is closed.
     */
    private fun get(client: OkHttpClient, url: String, owner: PlaylistRouting.Owner? = null) =
        client.newCall(Request.Builder().url(url).apply { if (owner != null) tag(PlaylistRouting.Owner::class.java, owner) }.build())
            .execute().use { it.code to it.body!!.string() }

    @Test
    fun aStreamOfAnXtreamSourceFailsOverToItsNextServer() {
        PlaylistRouting.update(listOf(playlist()))
        val client = PlaylistRouting.decorate(OkHttpClient())

        // The caller sees only B's success, and the part after the base, /live/u/p/7.ts, is kept
        // on B.
        assertEquals(200 to "ok", get(client, "${down.base}/a/live/u/p/7.ts"))
        assertEquals(listOf("/a/live/u/p/7.ts"), down.paths)
        assertEquals(listOf("/b/live/u/p/7.ts"), up.paths)
        // A URL with other credentials belongs to no source and is left alone.
        assertEquals(503, get(client, "${down.base}/a/live/x/y/7.ts").first)
        assertEquals(1, up.paths.size)
    }

    @Test
    fun anOwnerStaysOnTheServerThatFirstWorked() {
        PlaylistRouting.update(listOf(playlist()))
        val client = PlaylistRouting.decorate(OkHttpClient())
        val owner = PlaylistRouting.Owner("p1")
        get(client, "${down.base}/a/live/u/p/7.ts", owner)
        // Clearing A's log leaves only requests made after the owner settled on B.
        down.paths.clear()
        // Even with A preferred now, the owner's next request goes straight to B.
        PlaylistRouting.update(listOf(playlist(preferred = "${down.base}/a")))
        assertEquals(200 to "ok", get(client, "${down.base}/a/live/u/p/8.ts", owner))
        // A received nothing, so the owner went straight to B without trying A first.
        assertEquals(emptyList<String>(), down.paths)
    }
}
