/*
 * Describes one live stream entry for kotlinx.serialization; every field is nullable and defaults
 * to null, so JSON that lacks a key still decodes.
 */
package tv.q.player.data.remote.xtream

import kotlinx.serialization.Serializable

/**
 * Fields with their own serializer annotation decode through those custom serializers rather than
 * the built-in Int or String ones.
 */
@Serializable
data class XtreamLiveStream(
    val num: Int? = null,
    val name: String? = null,
    val stream_type: String? = null,
    @Serializable(with = FlexInt::class) val stream_id: Int? = null,
    @Serializable(with = FlexText::class) val stream_icon: String? = null,
    val epg_channel_id: String? = null,
    @Serializable(with = FlexString::class) val category_id: String? = null,
    @Serializable(with = FlexInt::class) val tv_archive: Int? = null,
    val direct_source: String? = null,
    @Serializable(with = FlexInt::class) val tv_archive_duration: Int? = null,
    @Serializable(with = FlexInt::class) val is_adult: Int? = null
)
