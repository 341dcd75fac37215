/*
 * Fills nine caller-supplied Ref holders from six concurrent Xtream fetches, so one call returns
 * every list and flag. All six requests start before any is awaited, and results are then read in
 * a fixed order.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamCategory
import tv.q.player.data.remote.xtream.XtreamLiveStream
import tv.q.player.data.remote.xtream.XtreamSeries
import tv.q.player.data.remote.xtream.XtreamVodStream

/** Six Xtream catalog calls in parallel. Failed live, movie and series
 *  calls fall back to empty lists; the trusted flags record which of
 *  those calls succeeded. */
internal suspend fun CoroutineScope.refreshXtreamFetch(
    liveCats: Ref.ObjectRef<List<XtreamCategory>>,
    live: Ref.ObjectRef<List<XtreamLiveStream>>,
    liveTrusted: Ref.BooleanRef,
    vodCats: Ref.ObjectRef<List<XtreamCategory>>,
    vod: Ref.ObjectRef<List<XtreamVodStream>>,
    seriesCats: Ref.ObjectRef<List<XtreamCategory>>,
    series: Ref.ObjectRef<List<XtreamSeries>>,
    moviesTrusted: Ref.BooleanRef,
    seriesTrusted: Ref.BooleanRef,
    api: XtreamApi, user: String, pass: String,
) {
    // Each async starts at once in the receiver scope, so the six requests overlap and the total
    // wait is about the slowest call rather than the sum.
    val dLc = async { liveCategoriesResult(api, user, pass) }
    val dLive = async { liveStreamsResult(api, user, pass) }
    val dVc = async { refreshXtreamVodCats(api, user, pass) }
    val dVod = async { refreshXtreamVod(api, user, pass) }
    val dSc = async { refreshXtreamSeriesCats(api, user, pass) }
    val dSeries = async { seriesResult(api, user, pass) }

    // Live categories get the same empty-list fallback as live streams but no trusted flag of
    // their own.
    liveCats.element = dLc.await().getOrElse { emptyList() }
    live.element = dLive.await().getOrElse { emptyList() }
    // Awaiting the finished Deferred again returns the same Result, so this reads the live-stream
    // call's outcome without a second request.
    liveTrusted.element = dLive.await().isSuccess

    // Movie and series category results are stored exactly as returned, with no empty-list
    // fallback.
    vodCats.element = dVc.await()
    val vodRes = dVod.await()
    vod.element = vodRes.getOrElse { emptyList() }
    seriesCats.element = dSc.await()
    val seriesRes = dSeries.await()
    series.element = seriesRes.getOrElse { emptyList() }
    moviesTrusted.element = vodRes.isSuccess
    seriesTrusted.element = seriesRes.isSuccess
}

// Category lists fall back to empty, like the main Xtream refresh; item lists keep their Result.
private suspend fun refreshXtreamVodCats(api: XtreamApi, user: String, pass: String): List<XtreamCategory> =
    CatalogueFetch.fetch { api.vodCategories(user, pass) }.getOrDefault(emptyList())

private suspend fun refreshXtreamVod(api: XtreamApi, user: String, pass: String): Result<List<XtreamVodStream>> =
    CatalogueFetch.fetch { api.vodStreams(user, pass) }

private suspend fun refreshXtreamSeriesCats(api: XtreamApi, user: String, pass: String): List<XtreamCategory> =
    CatalogueFetch.fetch { api.seriesCategories(user, pass) }.getOrDefault(emptyList())
