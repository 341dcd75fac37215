/*
 * Declares value types nested in QRepository: a private record of reorder inputs, a search result
 * bundle that splits VOD items by kind when read, and a visibility record.
 */
package tv.q.player.data.repo

import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem

class QRepository {

    /**
     * Being a data class, equality compares all fourteen fields, and the lists rows, membership,
     * used and visible compare in order.
     */
    private data class ReorderCapture(
        val playlistId: String,
        val profileId: String,
        val source: String,
        val scope: LibraryScope,
        val hidden: Set<String>,
        val locked: Set<String>,
        val pin: Boolean,
        val categories: List<Category>,
        val rows: List<Any>,
        val membership: List<Any>,
        val pinned: Set<String>,
        val sort: String?,
        val used: List<String>,
        val visible: List<String>,
    )

    data class SearchBundle(
        val channels: List<Channel> = emptyList(),
        val vod: List<VodItem> = emptyList(),
        val programmes: List<Programme> = emptyList(),
        val programmeChannels: Map<String, Channel> = emptyMap(),
    ) {
        /**
         * Both getters refilter vod on every access, returning a new list each time. Items of any
         * other kind appear in neither.
         */
        val movies get() = vod.filter { it.kind == MediaKind.MOVIE }
        val series get() = vod.filter { it.kind == MediaKind.SERIES }
    }

    /**
     * Here playlistId may be null, unlike ReorderCapture's.
     */
    data class Visibility(
        val playlistId: String?,
        val excluded: Set<String>,
        val pinOn: Boolean,
    )
}
