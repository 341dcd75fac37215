/*
 * Gives a three-way result from AccountLink.stillLinked: true, false, or null when it throws
 * anything other than a cancellation.
 */
package tv.q.player.ui.nav

import tv.q.player.account.AccountLink
import kotlin.coroutines.cancellation.CancellationException

/** Null when the link check fails. */
internal suspend fun stillLinkedOrNull(token: String): Boolean? =
    try {
        AccountLink.stillLinked(token)
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        null
    }
