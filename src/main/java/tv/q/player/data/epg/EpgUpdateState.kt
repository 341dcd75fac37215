/*
 * Publishes one guide-status message as a StateFlow. Each begin issues a new token, and calls
 * carrying an older token are ignored. A superseded update therefore cannot overwrite or clear the
 * current one.
 */
package tv.q.player.data.epg

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Playlist-owned guide progress; only the latest [begin] token may update it. */
class EpgUpdateState {
    private val current = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = current.asStateFlow()
    private var owner = 0L

    @Synchronized
    fun begin(): Long {
        // After two begins, token 1 is stale; only token 2 can change the status.
        owner += 1
        current.value = "Guide updating… · Downloading"
        return owner
    }

    @Synchronized
    fun progress(token: Long, detail: String) {
        if (token == owner) current.value = "Guide updating… · $detail"
    }

    @Synchronized
    fun finish(token: Long, success: Boolean) {
        if (token == owner) current.value = if (success) "Guide updated" else "Guide update failed"
    }

    @Synchronized
    fun clear(token: Long) {
        if (token == owner) current.value = null
    }

    companion object {
        /**
         * Matches both the begin message and any progress message, but not the finished or failed
         * states.
         */
        fun isUpdating(message: String?): Boolean = message?.startsWith("Guide updating") == true
    }
}
