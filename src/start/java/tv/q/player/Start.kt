/*
 * The start: runs MainActivity (with QApp as its Application) under Robolectric at a TV screen size
 * and plays a list of steps on it, given as -Dsteps="...", separated by spaces:
 *   UP DOWN LEFT RIGHT CENTER BACK MENU, any other KEYCODE_ name without its prefix (MEDIA_PLAY_PAUSE,
 *   CHANNEL_UP, 0..9, ...), text:WORD (typed into the focused field), wait:MS (lets coroutines and
 *   network calls finish); {server} in a step stands for the stand-in servers' address.
 * The stand-in servers (stubs/server) run on 127.0.0.1 for it; their address is printed first.
 * After each step it prints the texts on the screen and saves step-N.png in -Dout (default
 * target/start). The README gives the command.
 */
package tv.q.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import QStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {

    @Test
    fun run() {
        standInDecoders()
        val server = QStubServer.start(0, File("../stubs/server/data"))
        QStubServer.pointAppAt(server)
        QStubServer.log = System.out
        println("Stand-in servers: ${QStubServer.origin(server)} (Xtream user demo, password demo123)")
        val out = File(System.getProperty("out") ?: "target/start").absoluteFile.apply { mkdirs() }
        // Installed from a file, as a box that takes its updates from the update server.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setInstallSourceInfo(RuntimeEnvironment.getApplication().packageName, null, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A TV has no touch screen: its window is not in touch mode, so buttons take focus too.
        ReflectionHelpers.callInstanceMethod<Boolean>(activity.window.decorView.viewRootImpl, "ensureTouchMode", ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        // {server} in a step stands for the stand-in's address, as printed above.
        val steps = listOf("wait:3000") + (System.getProperty("steps") ?: "").replace("{server}", QStubServer.origin(server)).split(' ').filter { it.isNotBlank() }
        steps.forEachIndexed { i, step ->
            println("== step $i: $step")
            when {
                step.startsWith("wait:") -> idle(step.removePrefix("wait:").toLong())
                step.startsWith("text:") -> {
                    KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(step.removePrefix("text:").toCharArray())
                        .forEach { activity.dispatchKeyEvent(it) }
                    idle(300)
                }
                else -> {
                    val code = KeyEvent.keyCodeFromString("KEYCODE_" + (keys[step] ?: step))
                    require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown step $step" }
                    val taken = activity.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_UP, code))
                    // As ViewRootImpl does with an arrow no view took while nothing has focus.
                    if (!taken && step in arrows && activity.window.decorView.findFocus() == null) activity.window.decorView.restoreDefaultFocus()
                    idle(300)
                }
            }
            val root = activity.window.decorView
            composeRoots(root).forEach { texts(it.semanticsOwner.unmergedRootSemanticsNode, "") }
            editTexts(root)
            val png = File(out, "step-$i.png")
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (screenshot $png)")
        }
    }

    /** The keys come from a D-pad remote, as on a TV (text fields hand its arrows on to focus). */
    private val remote = InputDevice.Builder().setId(7).setName("remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()

    private fun remoteKey(action: Int, code: Int) =
        KeyEvent(0L, 0L, action, code, 0, 0, remote.id, 0, 0, remote.sources).also { Shadow.extract<ShadowInputEvent>(it).setDevice(remote) }

    private val arrows = setOf("UP", "DOWN", "LEFT", "RIGHT")
    private val keys = mapOf("UP" to "DPAD_UP", "DOWN" to "DPAD_DOWN", "LEFT" to "DPAD_LEFT", "RIGHT" to "DPAD_RIGHT", "CENTER" to "DPAD_CENTER")

    /** Lets background threads run while the main looper and the clock move on. */
    private fun idle(ms: Long) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun composeRoots(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()

    private fun focused(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Focused) == true
    private fun focusedBelow(node: SemanticsNode): Boolean = focused(node) || node.children.any { focusedBelow(it) }

    /** Prints each text on screen, "*" marking the focused element's texts. */
    private fun texts(node: SemanticsNode, focus: String) {
        val mark = if (focused(node) && node.children.none { focusedBelow(it) }) "*" else focus
        val shown = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        shown.filter { it.isNotBlank() }.forEach { println("$mark  $it") }
        node.children.forEach { texts(it, mark) }
    }

    /** Prints each EditText's text (views an AndroidView hosts have no Compose semantics), "*" marking the focused one. */
    private fun editTexts(v: View) {
        if (v is EditText && v.text.isNotBlank()) println("${if (v.isFocused) "*" else ""}  ${v.text}")
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { editTexts(g.getChildAt(it)) } }
    }

    /** Robolectric's codec shadows stand in for the device's decoders, passing buffers through. */
    private fun standInDecoders() {
        listOf(
            MediaFormat.createVideoFormat("video/avc", 1920, 1080),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2),
            MediaFormat.createAudioFormat("audio/mpeg", 48000, 2),
        ).forEach { format ->
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val name = "q.decoder." + mime.replace('/', '.')
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
            if (mime.startsWith("video/")) caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
        }
    }
}
