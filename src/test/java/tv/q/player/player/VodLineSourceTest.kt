/*
 * Checks that VodLineSource, wrapping a Media3 HTTP data source, goes back to the network only
 * when a different URL is asked for. The server echoes each request path as its body, so the text
 * read shows what was served and the path list counts the requests that reached the server.
 */
package tv.q.player.player

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VodLineSourceTest {
    @Test
    fun aHeldLineServesOnlyTheStreamItWasArmedFor() = TestServer { TestServer.reply(it, 200, it.requestURI.path.toByteArray()) }.use { server ->
        val source = VodLineSource(DefaultHttpDataSource.Factory().createDataSource())
        fun read(path: String): String {
            source.open(DataSpec(Uri.parse(server.base + path)))
            val buffer = ByteArray(64)
            var count = 0
            // read returns a negative count at the end of the input, which ends the loop, and 64
            // bytes is room enough for the short echoed paths.
            while (true) count += source.read(buffer, count, buffer.size - count).takeIf { it >= 0 } ?: break
            source.close()
            return String(buffer, 0, count)
        }
        assertEquals("/movie/u/p/201.ts", read("/movie/u/p/201.ts"))
        assertEquals("/movie/u/p/202.ts", read("/movie/u/p/202.ts"))
        assertEquals("/movie/u/p/202.ts", read("/movie/u/p/202.ts"))
        // Three reads but two requests: the repeated 202 read was served without going back to the
        // server.
        assertEquals(listOf("/movie/u/p/201.ts", "/movie/u/p/202.ts"), server.paths)
    }
}
