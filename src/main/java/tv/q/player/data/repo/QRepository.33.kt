/*
 * Nested value types for bulk My List saves, with a three-way outcome, a snapshot pairing entries
 * with playlist state, a restore ticket holding two backups, and progress with an epoch.
 */
package tv.q.player.data.repo

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.MyListBackup
import tv.q.player.data.model.Category
import tv.q.player.data.model.ContinueItem

class QRepository {

    data class MyListBulkEntry(
        val id: String,
        val label: String,
        val saved: Boolean,
    )

    enum class MyListBulkResult { Saved, Stale, FailedMayBePartial }

    data class MyListBulkSnapshot(
        val playlistId: String,
        val profileId: String,
        val mode: String,
        internal val source: String,
        internal val hidden: Set<String>,
        internal val pin: Boolean,
        internal val scope: LibraryScope,
        val entries: List<MyListBulkEntry>,
        internal val channelCategories: Map<String, String>,
        internal val categories: List<Category>,
    ) {
        /**
         * Body properties sit outside equals, hashCode and copy, so copy() yields a fresh random
         * token and an unclaimed flag.
         */
        val token: String = UUID.randomUUID().toString()
        internal val claimed = AtomicBoolean(false)
    }

    /**
     * Only this module can construct a ticket; as a plain class, tickets compare by identity.
     */
    class MyListRestoreTicket internal constructor(
        val playlistId: String,
        val profileId: String,
        internal val sourceIdentity: String,
        internal val original: MyListBackup,
        val attached: MyListBackup,
    )

    data class PreparedProgress(
        val saved: ContinueItem?,
        val epoch: Long,
        val reset: Boolean,
    )

}
