package tv.q.player.data.prefs

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.library.LibraryScope

// QApp is not in the build yet, so a plain Application hosts these tests.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())

    @Test
    fun settingsRoundTripThroughTheDataStore() = runBlocking {
        store.setEpgWindowHours(48)
        store.rememberLivePosition("p1", "news", "ch9")
        store.setTextScale("large")
        store.rememberSearch("news"); store.rememberSearch("films"); store.rememberSearch("news")
        assertEquals(48, store.epgWindowHours())
        assertEquals("ch9", store.channelInCategory("news"))
        assertEquals("p1", store.lastPlaylistId())
        // The boot's quick start and Live's category memory read what the live position wrote.
        assertEquals("ch9", store.lastPlayedChannel())
        assertEquals("news", store.lastLiveCategory())
        assertEquals("large", store.textScale.first())
        assertEquals(listOf("news", "films"), store.searchHistory.first())
        // Live streams start at Fit (0) and cycle to Zoom (4); VOD keeps its own mode.
        store.cycleVideoResize(live = true)
        assertEquals(4, store.videoResize(live = true).first())
        assertEquals(3, store.videoResize(live = false).first())
    }

    @Test
    fun pinAndProfileChecksHold() = runBlocking {
        assertFalse(store.verifyPin("1234"))
        store.setPin("1234")
        assertTrue(store.verifyPin("1234"))
        assertFalse(store.verifyPin("4321"))
        assertFalse(store.adultUnlocked.first())
        store.clearPin()
        assertTrue(store.adultUnlocked.first())

        // Only a known profile can become active, and a write for another profile is refused.
        store.setActiveProfile("7")
        assertEquals("1", store.activeProfileId.first())
        store.setProfilesRaw("1|Home;2|Kids")
        store.setActiveProfile("2")
        assertEquals("2", store.activeProfileId.first())
        assertFalse(store.replaceMyListScope(LibraryScope("p1", "1"), listOf("p1-M-1")))
        assertTrue(store.replaceMyListScope(LibraryScope("p1", "2"), listOf("p1-M-1")))
        assertEquals(listOf("p1-M-1"), store.personalLibrary.first().scopes.single().myListIds)
        // A legacy numeric text scale reads as the nearest named size.
        store.setTextScale("0.8")
        assertEquals("small", store.textScale.first())
    }
}
