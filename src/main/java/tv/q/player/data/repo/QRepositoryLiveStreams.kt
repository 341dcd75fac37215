package tv.q.player.data.repo

import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamLiveStream

/*
 * Xtream catalogue fetches — live streams, live categories & series. Each one
 * goes through [CatalogueFetch.fetch], which hands the outcome back as a [Result].
 */

/** Live streams. */
internal suspend fun CoroutineScope.liveStreamsResult(
    api: XtreamApi,
    user: String,
    pass: String,
): Result<List<XtreamLiveStream>> = CatalogueFetch.fetch { api.liveStreams(user, pass) }
