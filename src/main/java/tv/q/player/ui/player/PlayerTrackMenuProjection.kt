/*
 * Builds the track menu entries. Until both owners are known, match each other and tracks are
 * ready, it returns a single close entry. Otherwise it maps each track to an id carrying its group
 * and track index.
 */
package tv.q.player.ui.player

import tv.q.player.ui.menu.TvMenuItem

class PlayerTrackMenuProjection {
    fun items(
        kind: PlayerTrackMenuKind,
        requested: PlayerTrackOwner?,
        discovered: PlayerTrackOwner?,
        ready: Boolean,
        audio: List<TrackChoice>,
        text: List<TrackChoice>
    ): List<TvMenuItem> = if (requested == null || discovered == null || !ready) {
        listOf(TvMenuItem("close", "Waiting for stream tracks — OK to close"))
    } else if (requested != discovered) {
        listOf(TvMenuItem("close", "Stream changed — reopen track options"))
    } else {
        when (kind) {
            PlayerTrackMenuKind.Audio -> audio.map {
                TvMenuItem("aud:${it.groupIndex}:${it.trackIndex}", it.label)
            }.ifEmpty { listOf(TvMenuItem("close", "No audio tracks listed — OK to close")) }
            // ifEmpty applies only to the mapped tracks, so with no subtitles the list is Off
            // followed by the close entry.
            PlayerTrackMenuKind.Subtitles -> listOf(TvMenuItem("off", "Off")) + text.map {
                TvMenuItem("sub:${it.groupIndex}:${it.trackIndex}", it.label)
            }.ifEmpty { listOf(TvMenuItem("close", "No subtitles on this stream — OK to close")) }
        }
    }
}
