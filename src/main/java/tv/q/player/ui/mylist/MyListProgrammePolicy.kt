/*
 * Decides what programme guide text a My List channel shows. header keeps the now and next entries
 * only when matches ties them to the channel and their times fit the clock, and it substitutes
 * fixed text for a missing title or description. merge carries guide entries forward across
 * refreshes. accept lets a result through only when its captured key still equals the current key
 * and it was not cancelled.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.repo.EpgMatch

object MyListProgrammePolicy {
    data class Header(
        val channel: String,
        val title: String,
        val description: String,
        val next: String?,
    )

    fun <T> accept(captured: T, current: T, cancelled: Boolean): Boolean =
        !cancelled && captured == current
    private fun matches(programme: Programme, channel: Channel): Boolean {
        if (programme.playlistId != channel.playlistId) return false
        // An explicit channelId decides alone. Otherwise a non-empty programme tvg id must equal
        // the channel tvg id or name ignoring case, or must normalize to the normalized channel
        // name when that name has at least three characters.
        programme.channelId?.let { return it == channel.id }
        val programmeId = programme.channelTvgId.trim()
        val programmeName = EpgMatch.normalize(channel.name)
        return programmeId.isNotEmpty() && (
            channel.tvgId?.isNotBlank() == true &&
                programmeId.equals(channel.tvgId.trim(), ignoreCase = true)
            || programmeId.equals(channel.name.trim(), ignoreCase = true)
            || programmeName.length >= 3 &&
                EpgMatch.normalize(programmeId) == programmeName
        )
    }
    fun header(channel: Channel, value: NowNext?, now: Long): Header {
        val current = value?.now?.takeIf {
            matches(it, channel) && it.startMs <= now && it.endMs > now
        }; val next = value?.next?.takeIf {
            matches(it, channel) && it.startMs > now && it.endMs > it.startMs
        }
        return Header(
            channel.name,
            current?.title?.trim()?.takeIf(String::isNotEmpty)
                ?: "Programme information unavailable",
            current?.description?.trim()?.takeIf(String::isNotEmpty)
                ?: "Description unavailable",
            next?.title?.trim()?.takeIf(String::isNotEmpty),
        )
    }
    fun merge(
        old: Map<String, NowNext>,
        fresh: Map<String, NowNext>,
        allowed: Set<String>,
    ): Map<String, NowNext> {
        val bounded = old.filterKeys(allowed::contains).toMutableMap()
        fresh.filterKeys(allowed::contains).forEach { (id, value) ->
            val retained = bounded.remove(id)
            // Fresh fields win and a null field keeps the old one. An entry with neither field is
            // dropped. Removing and reinserting moves the id to the end of the insertion-ordered
            // map, so takeLast keeps the 64 most recently refreshed entries.
            val merged = NowNext(value.now ?: retained?.now, value.next ?: retained?.next)
            if (merged.now != null || merged.next != null) bounded[id] = merged
        }
        return bounded.entries.toList().takeLast(64).associate { it.toPair() }
    }
}
