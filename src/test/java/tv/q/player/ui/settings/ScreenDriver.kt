/*
 * Provides a remote-like driver for Robolectric screen tests, plus a shared fixture. ScreenDriver
 * sends key events to the activity and, after each action, idles in 50 ms rounds that sleep, run
 * the step hook and advance the paused main looper. It reads the Compose semantics nodes of the
 * open dialog's window, or else the activity's. waitUntil polls those reads for up to 200 rounds.
 * StubScreen builds the server, activity, driver, database, settings and repository per test
 * instance, and tears down Koin, the server and the database after each test.
 */
package tv.q.player.ui.settings

import QStubServer
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/** Drives a composed screen as a remote and a keyboard would: D-pad keys, typed text, shown texts; [step] runs every 50 ms of idling. */
class ScreenDriver(private val activity: ComponentActivity, private val step: () -> Unit = {}) {
    // Rounds down to whole 50 ms steps: 120 ms runs two, and anything under 50 runs none.
    fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        step()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    // Each code gets its own down-and-up pair and its own idle, in the order given.
    fun press(vararg codes: Int, ms: Long = 300) = codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        idle(ms)
    }

    fun down(n: Int) = repeat(n) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
    fun ok() = press(KeyEvent.KEYCODE_DPAD_CENTER)

    fun holdOk() {
        val code = KeyEvent.KEYCODE_DPAD_CENTER
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // A second ACTION_DOWN with repeat count 1 is how a held key repeats, so the screen sees a
        // long press before the up.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle(300)
    }

    /** The open dialog's window, else the activity's. */
    private fun root(): View = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView ?: activity.window.decorView

    // Finds each Compose root under the view by walking ViewGroups, then flattens that root's
    // unmerged tree, so texts inside merged buttons stay separate nodes.
    private fun nodes(v: View = root()): List<SemanticsNode> =
        if (v is RootForTest) all(v.semanticsOwner.unmergedRootSemanticsNode)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { nodes(g.getChildAt(it)) } }.orEmpty()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable node that holds [label]. */
    fun click(label: String) {
        // Takes the first clickable node, in tree order, whose subtree holds exactly the label;
        // first throws NoSuchElementException if none does.
        val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }

    /** Types [values] into the editable fields in screen order; [done] then presses the keyboard's Done on the last. */
    fun type(vararg values: String, done: Boolean = false) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // Values match fields by index, so more values than fields throws
        // IndexOutOfBoundsException.
        values.forEachIndexed { i, text -> fields[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)) }
        idle(200)
        // Done goes to the field of the last value, which need not be the last field on screen.
        if (done) fields[values.lastIndex].config[SemanticsActions.OnImeAction].action!!.invoke()
        idle(300)
    }

    /** Types [text] into the open AlertDialog's field and presses its OK. */
    fun answerDialog(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog.window!!.decorView)!!.setText(text)
        // No idle follows the click, so callers wait for its effect themselves.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    fun waitUntil(what: String = "condition not met", cond: () -> Boolean) {
        // Up to 200 checks 100 ms apart, about 20 s of idling, then one last check whose failure
        // message lists the texts on screen.
        repeat(200) { if (cond()) return; idle(100) }
        assertTrue("$what; on screen: ${texts()}", cond())
    }

    // A substring match: any text that contains it counts.
    fun waitFor(text: String) = waitUntil("no \"$text\"") { texts().any { it.contains(text) } }

    /** Waits until a node of the screen holds focus, so that keys reach it. */
    fun waitForFocus() = waitUntil("nothing holds focus") { nodes().any { it.config.getOrNull(SemanticsProperties.Focused) == true } }
}

/** A screen over the stand-in server: its activity and [screen] driver, an in-memory database, the settings, the repository. */
abstract class StubScreen {
    /**
     * Field order matters: the app is pointed at the server before the activity and repository are
     * built.
     */
    val server = QStubServer.start(0, File("../stubs/server/data")).also { QStubServer.pointAppAt(it) }
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val screen = ScreenDriver(activity)
    val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    val store = SettingsStore(activity)
    val repo = QRepository(db, OkHttpClient(), Json { ignoreUnknownKeys = true }, store)

    @After
    fun stop() {
        // Subclasses start Koin themselves; it is stopped here after every test.
        stopKoin()
        server.stop(0)
        db.close()
    }
}
