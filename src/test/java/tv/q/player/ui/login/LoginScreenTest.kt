package tv.q.player.ui.login

import QStubServer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.settings.SettingsViewModel

/** The login route: from the Q account step to adding an Xtream source, with its errors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LoginScreenTest {
    private val server = QStubServer.start(0, File("../stubs/server/data")).also { QStubServer.pointAppAt(it) }
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(activity)
    private val repo = QRepository(db, OkHttpClient(), Json { ignoreUnknownKeys = true }, store)

    @After
    fun stop() {
        server.stop(0)
        db.close()
    }

    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun nodes(v: View = activity.window.decorView): List<SemanticsNode> =
        if (v is RootForTest) all(v.semanticsOwner.unmergedRootSemanticsNode)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { nodes(g.getChildAt(it)) } }.orEmpty()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable node that holds [label]. */
    private fun click(label: String) {
        val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }

    /** Types [values] into the editable fields, in screen order. */
    private fun type(vararg values: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        values.forEachIndexed { i, text -> fields[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)) }
        idle(200)
    }

    private fun waitFor(text: String) {
        repeat(200) { if (texts().any { it == text }) return; idle(100) }
        assertTrue("no \"$text\" on screen: ${texts()}", false)
    }

    @Test
    fun addingAnXtreamSourceShowsTheErrorsThenConnects() {
        var linked = false
        activity.setContent { LoginScreen(startAtQAccount = true, onQLinked = { linked = true }, onDismissV2 = {}, vm = SettingsViewModel(repo, store)) }
        idle(500)
        click("Add a playlist")
        click("Connect")
        waitFor("Enter server, username and password")

        type("Q", QStubServer.origin(server), "demo", "wrong")
        click("Connect")
        waitFor("Could not add playlist. Check the details and try again.")

        type("Q", QStubServer.origin(server), "demo", "demo123")
        click("Connect")
        repeat(200) { if (!linked) idle(100) }
        assertTrue(linked)
        assertEquals("Q", runBlocking { repo.playlistList.first() }.single().name)
    }
}
