/*
 * The player_api.php answers that the catalogue refresh reads, field names as the provider sends
 * them. Every field is optional, so a provider that leaves one out still decodes.
 */
package tv.q.player.data.remote.xtream

import kotlinx.serialization.Serializable

/** Answer to the plain login call. */
@Serializable
data class XtreamAuth(
    val user_info: XtreamUserInfo? = null,
)

@Serializable
data class XtreamUserInfo(
    val username: String? = null,
    @Serializable(with = FlexString::class) val status: String? = null,
    /** Unix seconds, or null for no end. */
    @Serializable(with = FlexString::class) val exp_date: String? = null,
    @Serializable(with = FlexString::class) val max_connections: String? = null,
)

/** A live, movie or series category. */
@Serializable
data class XtreamCategory(
    @Serializable(with = FlexString::class) val category_id: String? = null,
    @Serializable(with = FlexText::class) val category_name: String? = null,
)

/** A series entry of get_series, and the `info` block of get_series_info. */
@Serializable
data class XtreamSeries(
    val num: Int? = null,
    @Serializable(with = FlexText::class) val name: String? = null,
    @Serializable(with = FlexInt::class) val series_id: Int? = null,
    @Serializable(with = FlexText::class) val cover: String? = null,
    @Serializable(with = FlexText::class) val plot: String? = null,
    @Serializable(with = FlexText::class) val genre: String? = null,
    @Serializable(with = FlexText::class) val releaseDate: String? = null,
    @Serializable(with = FlexText::class) val rating: String? = null,
    val backdrop_path: List<String>? = null,
    @Serializable(with = FlexText::class) val youtube_trailer: String? = null,
    @Serializable(with = FlexString::class) val category_id: String? = null,
)

/** get_series_info: the series and its episodes by season number. */
@Serializable
data class XtreamSeriesInfo(
    val info: XtreamSeries? = null,
    val episodes: Map<String, List<XtreamEpisode>> = emptyMap(),
)

@Serializable
data class XtreamEpisode(
    @Serializable(with = FlexString::class) val id: String? = null,
    @Serializable(with = FlexInt::class) val episode_num: Int? = null,
    @Serializable(with = FlexText::class) val title: String? = null,
    val container_extension: String? = null,
    @Serializable(with = FlexInt::class) val season: Int? = null,
    val info: XtreamEpisodeInfo? = null,
)

/** get_vod_info: the movie's details. */
@Serializable
data class XtreamVodInfo(
    val info: XtreamVodStream? = null,
)

/** One short-EPG entry; title and description come Base64-encoded. */
@Serializable
data class XtreamEpgListing(
    @Serializable(with = FlexString::class) val id: String? = null,
    @Serializable(with = FlexText::class) val title: String? = null,
    @Serializable(with = FlexText::class) val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    @Serializable(with = FlexString::class) val start_timestamp: String? = null,
    @Serializable(with = FlexString::class) val stop_timestamp: String? = null,
)
