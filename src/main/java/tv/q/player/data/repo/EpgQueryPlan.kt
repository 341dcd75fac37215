/*
 * Holds fixed switches and index column names for EPG window queries, plus helpers that find
 * channels without direct results and run a query with a fallback value.
 */
package tv.q.player.data.repo

import java.util.concurrent.CancellationException
import tv.q.player.data.model.Channel

object EpgQueryPlan {
    const val DirectWindowSqlOrdersGlobally = false

    const val UseGlobalBandRowLimit = false

    const val FastPathUsesAliasFallback = false

    val fastWindowIndexColumns = listOf("playlistId", "channelId", "startMs", "endMs")

    fun missingChannels(channels: List<Channel>, directChannelIds: Set<String>): List<Channel> {
        val missingIds = missingChannelIds(channels, directChannelIds).toHashSet()
        // Filters the original list, so order and any repeated channels are kept even though the
        // id list is de-duplicated.
        return channels.filter { it.id in missingIds }
    }

    fun missingChannelIds(channels: List<Channel>, directChannelIds: Set<String>): List<String> =
        channels.asSequence()
            .map { it.id }
            .filterNot { it in directChannelIds }
            .distinct()
            .toList()

    /**
     * Runs [query], returning [default] if it fails. Cancellation still propagates.
     */
    suspend fun <T> queryOrDefault(default: T, query: suspend () -> T): T =
        try {
            query()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into the default; every other
            // Throwable, including Errors, yields default.
            throw error
        } catch (error: Throwable) {
            default
        }
}
