package tv.q.player.data.repo

import tv.q.player.data.local.VodEntity
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamSeriesInfo

/*
 * Single-series episode fetch.
 */

/** One series' episode catalogue, looked up by [v]'s remote id. */
internal suspend fun seriesInfoBody(
    api: XtreamApi,
    user: String,
    pass: String,
    v: VodEntity,
): XtreamSeriesInfo = api.seriesInfo(user, pass, v.remoteId)
