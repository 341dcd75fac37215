/*
 * Plays a real MPEG-TS clip through PlaybackSession under Robolectric, with TestServer serving the
 * clip and a shadow H.264 decoder registered before each test. The test advances the main looper
 * with runUntil and watches the session's preview state for playing, mute and notices. It checks
 * that the end of a live stream counts as a drop and is reopened at the same path, and that
 * leaving and re-entering the app pauses and restores playback. runUntil is top-level so other
 * tests in this package can drive the looper the same way.
 */
package tv.q.player.player

import android.app.Application
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import tv.q.player.data.model.Channel
import tv.q.player.ui.player.PlaybackNotice

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackSessionTest {
    /**
     * Read from the test resources beside this class, and the !! fails at once if clip.ts cannot
     * be found.
     */
    private val clip = javaClass.getResourceAsStream("clip.ts")!!.readBytes()
    /**
     * Every request gets the whole clip with status 200, whatever its path.
     */
    private val server = TestServer { TestServer.reply(it, 200, clip) }
    private lateinit var session: PlaybackSession

    @Before
    fun decoders() = standInVideoDecoder()

    @After
    fun stop() { session.stopAndRelease(); server.close() }

    @Test
    fun aChannelPlaysAndComesBackAfterItsStreamDrops() {
        session = PlaybackSession(ApplicationProvider.getApplicationContext(), OkHttpClient())
        val channel = Channel("7", "p1", "7", "News", streamUrl = "${server.base}/live/u/p/7.ts")
        // unmute = true is what the muted == false check below confirms.
        session.playChannel(channel, unmute = true)
        runUntil { session.preview.value.playing }
        assertEquals(channel, session.preview.value.channel)
        assertEquals(false, session.preview.value.muted)
        assertTrue(session.hasLiveSession())

        // The served clip ends after 3 s: for a live channel that is a dropped stream.
        val notices = mutableSetOf<PlaybackNotice>()
        // Counting the requests made so far lets the wait below tell a reopened stream from the
        // first open.
        val opened = server.paths.size
        // The notice is gathered on every poll, because it can change again before playback
        // resumes, and only a set of every value seen can show that Reconnecting appeared.
        runUntil { notices += session.preview.value.notice; server.paths.size > opened && session.preview.value.playing }
        assertTrue(PlaybackNotice.Reconnecting in notices)
        // The reconnect asks for the same live path again rather than some other URL.
        assertEquals("/live/u/p/7.ts", server.paths.last())

        // Leaving the app pauses; entering restores the channel.
        session.onLeaveApp(keepPlaying = false)
        // Checked with no looper run, so leaving with keepPlaying = false stops playing at once.
        assertEquals(false, session.preview.value.playing)
        session.onEnterApp()
        runUntil { session.preview.value.playing }
    }
}

/** Stands in for the device's H.264 decoder with Robolectric's codec shadows. */
fun standInVideoDecoder() {
    // One name ties the codec-list entry to the decoder behaviour registered below.
    val name = "test.avc.decoder"
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build(),
        ).build(),
    )
    // The shadow decoder copies each input buffer to its output unchanged, with 100 000-byte
    // buffers both ways.
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
}

/** Runs the main looper, with the clock moving, until [done] or 60 s of test time. */
fun runUntil(done: () -> Boolean) {
    // 6 000 rounds of 10 ms of looper time give the 60 s budget, and the 1 ms real sleep lets
    // background player threads make progress between rounds.
    repeat(6_000) {
        // The condition is checked before idling, so one that already holds returns without moving
        // the clock.
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }
    // Reached only after all 6 000 rounds, and it fails the calling test.
    throw AssertionError("condition not met")
}
