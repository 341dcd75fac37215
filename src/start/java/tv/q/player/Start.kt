/*
 * The start: runs MainActivity (with QApp as its Application) under Robolectric at a TV screen size
 * and plays a list of steps on it, given as -Dsteps="...", separated by spaces:
 *   UP DOWN LEFT RIGHT CENTER BACK MENU, any other KEYCODE_ name without its prefix (MEDIA_PLAY_PAUSE,
 *   CHANNEL_UP, 0..9, ...), text:WORD (typed into the focused field), wait:MS (lets coroutines and
 *   network calls finish), alarm (the clock reaches the next alarm the app set); {server} in a step
 *   stands for the stand-in servers' address.
 * The stand-in servers (stubs/server) run on 127.0.0.1 for it; their address is printed first.
 * After each step it prints the texts on the screen and saves step-N.png in -Dout (default
 * target/start). It does the host's part for recording and reminders: the notification permission
 * stands granted, started services run, an open dialog is printed and takes the keys, and the step
 * alarm fires the app's next alarm; StatFs reports the machine's disk as the TV's storage. The
 * README gives the command.
 */
package tv.q.player

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Environment
import android.os.Looper
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.Checkable
import android.widget.TextView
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import tv.q.player.player.ShadowOsRename

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// As on a device, Os.rename moves the recordings index into place (Robolectric's own leaves it).
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowOsRename::class])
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
        // The user has allowed the app's notifications in the system settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tvStorage()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        notTouchMode(activity.window.decorView)
        // {server} in a step stands for the stand-in's address, as printed above.
        val steps = listOf("wait:3000") + (System.getProperty("steps") ?: "").replace("{server}", QStubServer.origin(server)).split(' ').filter { it.isNotBlank() }
        steps.forEachIndexed { i, step ->
            println("== step $i: $step")
            // An open dialog takes the keys, as the focused window on a device.
            val dialog = openDialog()
            val target: Window.Callback = dialog ?: activity
            val focusRoot = (dialog?.window ?: activity.window).decorView
            when {
                step.startsWith("wait:") -> idle(step.removePrefix("wait:").toLong())
                step.startsWith("text:") -> {
                    KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(step.removePrefix("text:").toCharArray())
                        .forEach { target.dispatchKeyEvent(it) }
                    idle(300)
                }
                // The clock reaches the next alarm the app set: its PendingIntent is sent, and an
                // activity the receiver starts gets MainActivity's onNewIntent, as from the launcher.
                step == "alarm" -> {
                    val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
                    val next = requireNotNull(alarms.scheduledAlarms.minByOrNull { it.triggerAtMs }) { "no alarm is set" }
                    alarms.fireAlarm(next)
                    idle(300)
                    generateSequence { shadowOf(activity.application).nextStartedActivity }
                        .filter { it.component?.className == MainActivity::class.java.name }
                        .forEach { controller.newIntent(it) }
                    idle(300)
                }
                else -> {
                    val code = KeyEvent.keyCodeFromString("KEYCODE_" + (keys[step] ?: step))
                    require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown step $step" }
                    val taken = target.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_DOWN, code))
                    target.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_UP, code))
                    // As ViewRootImpl does with an arrow no view took: restore focus, or move it.
                    val focus = focusRoot.findFocus()
                    if (!taken && step in arrows) {
                        if (focus == null) focusRoot.restoreDefaultFocus()
                        else if (dialog != null) focus.focusSearch(directions.getValue(step))?.requestFocus(directions.getValue(step))
                    }
                    idle(300)
                }
            }
            runServices()
            val root = activity.window.decorView
            val shownDialog = openDialog()?.window?.decorView?.also { notTouchMode(it) }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The open dialog is drawn over the activity, centred as its window is.
            shownDialog?.let { d ->
                val c = Canvas(bitmap)
                c.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
                d.draw(c)
            }
            // Drawing lays the windows out: their texts are read after it, as the PNG shows them.
            listOfNotNull(root, shownDialog).forEach { window ->
                composeRoots(window).forEach { texts(it.semanticsOwner.unmergedRootSemanticsNode, "") }
                // Views that an AndroidView hosts (the find field's EditText) have no Compose semantics.
                viewTexts(window, "")
            }
            val png = File(out, "step-$i.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (screenshot $png)")
        }
    }

    /** The keys come from a D-pad remote, as on a TV (text fields hand its arrows on to focus). */
    private val remote = InputDevice.Builder().setId(7).setName("remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()

    private fun remoteKey(action: Int, code: Int) =
        KeyEvent(0L, 0L, action, code, 0, 0, remote.id, 0, 0, remote.sources).also { Shadow.extract<ShadowInputEvent>(it).setDevice(remote) }

    private val arrows = setOf("UP", "DOWN", "LEFT", "RIGHT")
    private val directions = mapOf("UP" to View.FOCUS_UP, "DOWN" to View.FOCUS_DOWN, "LEFT" to View.FOCUS_LEFT, "RIGHT" to View.FOCUS_RIGHT)

    /** A TV has no touch screen: its windows are not in touch mode, so buttons take focus too. */
    private fun notTouchMode(decor: View) {
        ReflectionHelpers.callInstanceMethod<Boolean>(decor.viewRootImpl, "ensureTouchMode", ClassParameter.from(Boolean::class.javaPrimitiveType, false))
    }

    /**
     * The TV's storage: StatFs on the app's folders and its shared storage reports the space of the
     * machine's disk that holds them (Robolectric's own StatFs reports none).
     */
    private fun tvStorage() {
        val app = RuntimeEnvironment.getApplication()
        listOf(app.dataDir, Environment.getExternalStorageDirectory()).forEach { dir ->
            val disk = generateSequence(dir.absoluteFile) { it.parentFile }.first { it.exists() }
            fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            ShadowStatFs.registerStats(dir, blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
        }
    }

    /** The dialog the app has open over the activity, if any. */
    private fun openDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** One instance of each service class that the app started, until it stops itself. */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startIds = 0

    /**
     * Hands each service intent the app started to its service, as a device does: the service is
     * created on its first intent, gets onStartCommand for each, and is destroyed once it stops itself.
     */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startIds)
        }
        services.entries.removeAll { (_, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() }
        }
    }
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

    /** Prints a window's view texts, "*" marking the focused view's (a list's selected row), "(x)" a ticked choice. */
    private fun viewTexts(v: View, focus: String) {
        val list = v.parent as? AbsListView
        // A focused list marks its selected row only.
        val mark = if ((v.isFocused && v !is AbsListView) || (list != null && list.isFocused && list.selectedView === v)) "*" else focus
        if (v is TextView && v.isShown && v.text.isNotBlank()) println("$mark  ${if (v is Checkable && v.isChecked) "(x) " else ""}${v.text}")
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { viewTexts(g.getChildAt(it), mark) } }
    }

    /** Prints each text on screen, "*" marking the focused element's texts. */
    private fun texts(node: SemanticsNode, focus: String) {
        val mark = if (focused(node) && node.children.none { focusedBelow(it) }) "*" else focus
        val shown = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        shown.filter { it.isNotBlank() }.forEach { println("$mark  $it") }
        node.children.forEach { texts(it, mark) }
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
