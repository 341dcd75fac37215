/*
 * Bundles the channels and programmes collected by one XMLTV parse.
 */
package tv.q.player.data.remote.epg

import tv.q.player.data.model.Programme

data class XmltvData(
    val channels: List<XmltvChannel>,
    val programmes: List<Programme>,
)
