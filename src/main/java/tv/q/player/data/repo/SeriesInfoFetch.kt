/*
 * Requests a series' info from the Xtream API with the playlist's credentials, using empty strings
 * for a null username or password, and the series' remote id.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.VodEntity
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamSeriesInfo

internal suspend fun fetchSeriesInfo(
    api: XtreamApi,
    playlist: PlaylistEntity,
    series: VodEntity
): XtreamSeriesInfo {
    return api.seriesInfo(playlist.username.orEmpty(), playlist.password.orEmpty(), series.remoteId)
}
