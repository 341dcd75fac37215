package tv.q.player.data.repo

import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamSeries

/** Series list. */
internal suspend fun CoroutineScope.seriesResult(
    api: XtreamApi,
    user: String,
    pass: String,
): Result<List<XtreamSeries>> = CatalogueFetch.fetch { api.series(user, pass) }
