package tv.q.player.data.repo

import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamCategory

/** Live categories. */
internal suspend fun CoroutineScope.liveCategoriesResult(
    api: XtreamApi,
    user: String,
    pass: String,
): Result<List<XtreamCategory>> = CatalogueFetch.fetch { api.liveCategories(user, pass) }
