/*
 * Holds the metadata of one stream entry, decoded with kotlinx.serialization, with each property
 * name used directly as its serialized key.
 */
package tv.q.player.data.remote.xtream

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so an entry that lacks any key still decodes, and the fields
 * marked FlexText, FlexInt or FlexString are read through those serializers instead of the default
 * ones.
 */
@Serializable
data class XtreamVodStream(
    @Serializable(with = FlexText::class) val added: String? = null,
    val num: Int? = null,
    val name: String? = null,
    @Serializable(with = FlexInt::class) val stream_id: Int? = null,
    @Serializable(with = FlexText::class) val stream_icon: String? = null,
    @Serializable(with = FlexText::class) val cover: String? = null,
    @Serializable(with = FlexText::class) val movie_image: String? = null,
    @Serializable(with = FlexText::class) val rating: String? = null,
    @Serializable(with = FlexString::class) val category_id: String? = null,
    val container_extension: String? = null,
    val plot: String? = null,
    val description: String? = null,
    val genre: String? = null,
    val backdrop_path: List<String>? = null,
    val youtube_trailer: String? = null,
    val releasedate: String? = null,
    val duration: String? = null
)
