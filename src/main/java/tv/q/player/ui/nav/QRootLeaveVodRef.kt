/*
 * Returns from the VOD catalogue to home inside a "leave_vod" trace. It empties the repository's
 * VOD items and keeps at most the first non-series category, then pops to home with state saved.
 * Finally it clears the VOD readiness flag.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.GuideDesk

/** Leaving the VOD browse surface clears the catalogue state. */
internal fun rootLeaveVodCatalogue(
    nav: NavHostController,
    activity: MainActivity,
    scope: CoroutineScope,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    repo: QRepository,
) {
    // When there are no categories, or every one is a series category, movies is null and the
    // category list becomes empty.
    val movies = repo.vodCategories.value.firstOrNull { it.kind != MediaKind.SERIES }
    PerfTrace.measure("leave_vod", "to=live") {
        repo.replaceVodItemsForTest(emptyList())
        repo.replaceVodCategoriesForTest(movies?.let { listOf(it) } ?: emptyList())
        nav.popBackStack("home", inclusive = false, saveState = true)
        QAppReadiness.vodBrowseReady = false
    }
}
