/*
 * Runs VodViewModel-backed jobs over the demo catalogue that VodGridPage prepares. It covers the
 * movie grid following the rail's category, a movie detail that plays from the start and then
 * resumes, related-movie suggestions, and the trailer pages. The trailer tests build
 * TrailerActivity either from the intent YoutubeTrailer.open starts or from one made by hand. They
 * then inspect the intents it starts and the views it lays out, reaching its WebView's JavaScript
 * bridge by reflection.
 */
package tv.q.player.ui.vod

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.compose.setContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.q.player.data.model.MediaKind
import tv.q.player.ui.nav.PlayArgs

/** The VOD jobs through VodViewModel over the demo catalogue. */
class VodJobsTest : VodGridPage() {
    @Test
    fun movieGridFollowsTheRailCategoryAndOkOpensATitleOfIt() {
        val opened = mutableListOf<String>()
        activity.setContent { MoviesScreen(onHub = {}, onOpenFilm = { opened += it }, model = vm) }
        settle { vm.items.value.isNotEmpty() }
        // Down the rail (All, Favourites, History, ...) to the demo's one movie category.
        repeat(8) { if (vm.selectedCategory.value != "demo-cat-open-films") press(down) }
        val category = vm.selectedCategory.value
        assertEquals("demo-cat-open-films", category)
        // The first OK moves from the rail into the grid, and the second opens the focused title.
        press(ok, ok)
        // The opened title must belong to the selected category.
        assertEquals(category, runBlocking { vm.cachedDetail(opened.single())?.categoryId })
    }

    @Test
    fun movieDetailPlaysFromTheStartThenResumesASavedPosition() {
        val played = mutableListOf<PlayArgs>()
        val id = "demo-vod-v-sintel"
        activity.setContent { DetailScreen(id, false, { played += it }, {}, vm) }
        // settle { false } always waits the full five seconds, because no flag on the view model
        // is checked here.
        settle { false }
        press(ok)
        assertEquals(listOf("MOVIE" to id), played.map { it.kind to it.id })
        // A first play with no saved progress carries the source "start".
        assertEquals("start", played.single().source)
        // Saves 600 000 of 3 600 000, with the URL the first play used and the current epoch for
        // this id.
        runBlocking { repo.saveProgress(id, MediaKind.MOVIE, 600_000, 3_600_000, "Sintel", null, played[0].url, repo.progressEpoch(id)) }
        // A new VodViewModel, so this composition reads the saved position.
        activity.setContent { DetailScreen(id, false, { played += it }, {}, VodViewModel(repo)) }
        settle { false }
        press(ok)
        // Resuming carries an empty source.
        assertEquals(id to "", played.last().id to played.last().source)
    }

    @Test
    fun movieDetailSuggestsOtherMoviesOfItsCategory() = runBlocking {
        val movie = vm.cachedDetail("demo-vod-v-bbb")!!
        // Sorted because the order of suggestions is not checked. The three other movies of bbb's
        // category are expected, without bbb itself.
        val related = vm.movieRecommendations(movie).first().map { it.id }.sorted()
        assertEquals(listOf("demo-vod-v-elephants", "demo-vod-v-sintel", "demo-vod-v-tos"), related)
        val series = vm.cachedDetail("demo-vod-woodland")!!
        // A series gets no movie suggestions.
        assertEquals(emptyList<Any>(), vm.movieRecommendations(series).first())
    }

    @Test
    fun trailerOpensTheTrailerPageWhichHandsAnUnplayableLinkToYoutube() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(YoutubeTrailer.open(from, "https://youtu.be/dQw4w9WgXcQ", "Sintel", "movie"))
        // nextStartedActivity returns the intent the activity asked to start, without launching
        // it.
        val page = shadowOf(from).nextStartedActivity
        assertEquals(TrailerActivity::class.java.name, page.component?.className)
        // The page is built from that same intent, so the extras YoutubeTrailer put in reach
        // TrailerActivity.
        val trailer = Robolectric.buildActivity(TrailerActivity::class.java, page).setup().get()
        val outside = shadowOf(trailer).nextStartedActivity
        // The trailer page hands the link on with an ACTION_VIEW intent and finishes itself.
        assertEquals(Intent.ACTION_VIEW, outside.action)
        // YoutubeTrailer's id pattern is a blank literal, so no link yields a playable id.
        assertEquals("www.youtube.com", outside.data?.host)
        assertTrue(trailer.isFinishing)
    }

    @Test
    fun aTrailerLeftBrieflyStillTakesItsPlayersReports() {
        val page = Intent(activity, TrailerActivity::class.java).putExtra("trailer_video_id", "dQw4w9WgXcQ")
        // pause then resume stands for leaving the page briefly before the player's report
        // arrives.
        val trailer = Robolectric.buildActivity(TrailerActivity::class.java, page).setup().pause().resume().get()
        // With the video id extra, the page's content holds a layout whose first child is the
        // WebView.
        val content = trailer.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = shadowOf(content.getChildAt(0) as WebView)
        // The loaded HTML passes a token as the first argument of QTrailer.event. The regex
        // extracts it so the call below carries the same token the page uses.
        val token = Regex("QTrailer.event\\('([^']+)'").find(web.lastLoadDataWithBaseURL.data)!!.groupValues[1]
        val bridge = web.getJavascriptInterface("QTrailer")
        bridge.javaClass.getMethod("event", String::class.java, String::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(bridge, token, "error", 100)
        // Idling the main looper lets any work the bridge queued run before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The second child of the content layout is the message TextView.
        assertEquals("This trailer is unavailable or private.", (content.getChildAt(1) as TextView).text.toString())
    }
}
