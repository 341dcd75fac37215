/*
 * Drives SettingsScreen with D-pad key events in a landscape television configuration and checks
 * what each kind of row changes: the SettingsStore, the repository, files under the activity's
 * files folder, and the navigation routes the page asks for. Each test calls show first, then open
 * to reach a row, then presses or holds OK. status and waitUntil poll the view model's flows until
 * the expected value appears. The view model is built from the repo and store that StubScreen
 * provides, and the same store is registered as a Koin single when the test class is constructed.
 */
package tv.q.player.ui.settings

import QStubServer
import android.app.Application
import android.view.KeyEvent
import androidx.activity.compose.setContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.account.BoxLabel
import tv.q.player.account.PremiumAccess

/** The settings page driven by the D-pad: each kind of row acts, and a held source row opens its menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SettingsScreenTest : StubScreen() {
    /**
     * One view model per test instance. Tests read its status, pinOn, profilesRaw and linkCode
     * flows directly to wait for results.
     */
    private val vm = SettingsViewModel(repo, store)
    /**
     * Collects the requests from the add, edit and manage callbacks, for example "edit/<id>", so
     * tests can check where a row leads without a navigation graph.
     */
    private val routes = mutableListOf<String>()

    init {
        // Runs in the constructor, so Koin already holds the store before show sets any content.
        startKoin { modules(module { single { store } }) }
    }

    private fun show() {
        // The first callback is ignored. The other three append to routes, and the edit and manage
        // callbacks put the id they receive after the slash.
        activity.setContent { SettingsScreen({}, { routes += "add" }, { routes += "edit/$it" }, { routes += "manage/$it" }, vm = vm) }
        screen.idle(500)
    }

    /** From the opened page: down the categories to [section], into its rows, down to [row]. */
    private fun open(section: SettingsSection, row: Int) {
        // Relies on the categories being listed in SettingsSection declaration order, so ordinal
        // equals the number of Down presses from the first category.
        screen.down(section.ordinal)
        // Right moves from the category list into that category's rows. The tests count row
        // positions from the first row.
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.down(row)
    }

    /**
     * Adds an Xtream source named Q that points at the QStubServer origin with the demo login, and
     * fails the test at once if addXtream returns false.
     */
    private fun addSource() = assertTrue(runBlocking { vm.addXtream("Q", QStubServer.origin(server), "demo", "demo123", null) })

    /**
     * The failure message is built when status is called, so on timeout it shows the status seen
     * before waiting, not the status at the end.
     */
    private fun status(text: String) = screen.waitUntil("status \"${vm.status.value}\" is not \"$text\"") { vm.status.value == text }

    @Test
    fun theVodPromptRowSwitchesTheSetting() {
        show()
        // Playback row 1 is the VOD prompt switch. The assert expects it to be off after one OK,
        // so the test relies on it starting on.
        open(SettingsSection.Playback, 1)
        screen.ok()
        assertFalse(runBlocking { store.vodPromptEnabled.first() })
    }

    @Test
    fun aChoiceRowStoresTheEntryPickedInItsMenu() {
        show()
        open(SettingsSection.Appearance, 0)
        screen.ok()
        // In the menu that OK opens, two Downs from the first entry reach the third entry, which
        // the assert expects to be stored as "large".
        screen.down(2)
        screen.ok()
        assertEquals("large", runBlocking { store.textScale.first() })
    }

    @Test
    fun theRecordingRowSavesToThePickedDrive() {
        show()
        open(SettingsSection.Recording, 0)
        screen.ok()
        // The drives Android exposes: the app's internal folder (selected), then shared storage.
        screen.waitFor("Refresh drives")
        // One Down from the selected internal folder moves to the next drive, and OK saves it.
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        // Polled because the folder is saved asynchronously. Only the path's ending is compared,
        // which leaves the storage root out of the check.
        screen.waitUntil("no folder saved") { runBlocking { store.recordDirPath.first() }.endsWith("Android/data/tv.q.player/recordings") }
    }

    @Test
    fun generalRowsTestTheConnectionAndClearTheCache() {
        show()
        // General row 2 runs the connection test against the server.
        open(SettingsSection.General, 2)
        screen.ok()
        // The stand-in answers the ping and the download: "<Stable|Fair|Weak>  N ms  ·  N Mbps".
        screen.waitUntil("no connection result") { vm.status.value?.contains(" ms  ·  ") == true }
        // Up to the row above. Two OKs are needed there before the status reads "Cache cleared".
        screen.press(KeyEvent.KEYCODE_DPAD_UP)
        screen.ok()
        screen.ok()
        status("Cache cleared")
    }

    @Test
    fun refreshRowsReloadTheSourceAndTheGuide() {
        // A source must exist before the page opens, otherwise the Playlists rows counted below
        // would not line up.
        addSource()
        show()
        open(SettingsSection.Playlists, 1)
        screen.ok()
        status("Updated. Guide updating in background…")
        // Back leaves the rows for the category list, Down moves to the next category, and Right
        // enters its first row, whose OK updates the guide.
        screen.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.ok()
        status("Guide updated")
    }

    @Test
    fun holdingASourceOpensItsMenuAndRemoveDeletesIt() {
        addSource()
        show()
        // Playlists: add, refresh, manage, then the source's row.
        open(SettingsSection.Playlists, 3)
        // A long OK on the source row opens its menu instead of acting on the row.
        screen.holdOk()
        // Use, Edit, Servers, Manage playlist, Refresh, Remove; then Confirm remove.
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        // Down reached Edit. The route must carry the id of the only playlist, and single() also
        // fails if more than one exists.
        assertEquals(listOf("edit/${runBlocking { repo.playlistList.first() }.single().id}"), routes)
        screen.holdOk()
        // The menu is reopened. Five Downs from Use reach Remove, the first OK picks it, and the
        // second OK is Confirm remove.
        screen.down(5)
        screen.ok()
        screen.ok()
        // Removal is asynchronous, so the playlist list is polled until it is empty.
        screen.waitUntil("the source is still there") { runBlocking { repo.playlistList.first() }.isEmpty() }
    }

    @Test
    fun addingAnAlternateServerIsPremium() {
        addSource()
        show()
        open(SettingsSection.Playlists, 3)
        screen.holdOk()
        // Two Downs from Use reach Servers.
        screen.down(2)
        screen.ok()
        // Without the premium flag, Servers shows this notice instead of the server form.
        screen.waitFor("Adding another server is part of Premium")
        screen.click("Close")

        // Writes the premium flag into the files folder, so the next attempt reaches the form.
        PremiumAccess.remember(activity.filesDir, true)
        screen.holdOk()
        screen.down(2)
        screen.ok()
        screen.type("Backup", "http://127.0.0.2:8080")
        screen.click("Add and save")
        screen.waitFor("Saved.")
        // The new server's URL must appear among the screen's texts after saving.
        assertTrue(screen.texts().contains("http://127.0.0.2:8080"))
    }

    @Test
    fun aPinIsSetInItsFieldAndDisablingItAsksForIt() {
        show()
        open(SettingsSection.Parental, 0)
        screen.ok()
        // Parental row 0 opens the PIN field. done = true submits it, and pinOn turning true shows
        // that it was stored.
        screen.type("1234", done = true)
        screen.waitUntil("no PIN set") { vm.pinOn.value }

        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        // The next row turns the PIN off but first asks for it. Answering with the same PIN lets
        // pinOn go false.
        screen.answerDialog("1234")
        screen.waitUntil("the PIN is still on") { !vm.pinOn.value }
    }

    @Test
    fun myQRowsBackUpOnlyWhenLinkedAndAddAWatchProfile() {
        show()
        // Backup, Restore, the Home profile, Add profile.
        open(SettingsSection.MyList, 0)
        screen.ok()
        // Backup without a linked account must stop at this status.
        status("Link your Q Player account first")
        // Three Downs from Backup pass Restore and the Home profile and reach Add profile.
        screen.down(3)
        screen.ok()
        screen.type("Kids", done = true)
        // profilesRaw is checked as raw text, so any stored form that contains Kids passes. The
        // name must then also appear on screen.
        screen.waitUntil("no Kids profile") { vm.profilesRaw.value.contains("Kids") }
        assertTrue(screen.texts().contains("Kids"))
    }

    @Test
    fun aboutRowsNameTheBoxUpdateTheAppAndShowALinkCode() {
        show()
        // About, Box name, Custom name, Check for update, Link this box.
        open(SettingsSection.About, 1)
        screen.ok()
        screen.ok()
        // Two OKs on the Box name row store "Office" as the box label, read back here from the
        // files folder.
        assertEquals("Office", BoxLabel.load(activity.filesDir))

        // The stand-in offers 1.0.70, whose SHA-256 the offer's (blanked) pattern never accepts.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, null, null)
        // Two Downs from Box name skip Custom name and reach Check for update.
        screen.down(2)
        screen.ok()
        status("No update is published yet")
        assertTrue(screen.texts().contains("None published"))

        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.ok()
        // The code arrives from the server, so the test waits for linkCode before looking for its
        // label text.
        screen.waitUntil("no pairing code") { vm.linkCode.value != null }
        screen.waitFor("Code ${vm.linkCode.value}")
        // Showing a pairing code on its own does not unlock premium.
        assertFalse(PremiumAccess.unlocked(activity.filesDir))
    }
}
