/*
 * Decodes a short EPG response into its listings, empty when the field is absent.
 */
package tv.q.player.data.remote.xtream

import kotlinx.serialization.Serializable

@Serializable
data class XtreamShortEpg(
    val epg_listings: List<XtreamEpgListing> = emptyList(),
)
