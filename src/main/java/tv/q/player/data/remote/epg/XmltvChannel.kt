/*
 * Holds one XMLTV channel id with its optional name and icon.
 */
package tv.q.player.data.remote.epg

data class XmltvChannel(
    val id: String,
    val displayName: String?,
    val icon: String?,
)
