/*
 * The Xtream Codes player_api.php calls, for Retrofit with the kotlinx-serialization converter.
 * The base URL is the server's root (XtreamUrls.playerApi); each call names its action.
 */
package tv.q.player.data.remote.xtream

import retrofit2.http.GET
import retrofit2.http.Query

interface XtreamApi {
    @GET("player_api.php")
    suspend fun auth(@Query("username") username: String, @Query("password") password: String): XtreamAuth

    @GET("player_api.php?action=get_live_categories")
    suspend fun liveCategories(@Query("username") username: String, @Query("password") password: String): List<XtreamCategory>

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(@Query("username") username: String, @Query("password") password: String): List<XtreamLiveStream>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun vodCategories(@Query("username") username: String, @Query("password") password: String): List<XtreamCategory>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreams(@Query("username") username: String, @Query("password") password: String): List<XtreamVodStream>

    @GET("player_api.php?action=get_series_categories")
    suspend fun seriesCategories(@Query("username") username: String, @Query("password") password: String): List<XtreamCategory>

    @GET("player_api.php?action=get_series")
    suspend fun series(@Query("username") username: String, @Query("password") password: String): List<XtreamSeries>

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String,
    ): XtreamSeriesInfo

    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: String,
    ): XtreamVodInfo

    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") id: String,
        @Query("limit") limit: Int,
    ): XtreamShortEpg
}
