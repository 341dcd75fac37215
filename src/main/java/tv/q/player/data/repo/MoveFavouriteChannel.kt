/*
 * Loads the current favourite channel order into the caller's ref and reports whether channelId is
 * in it.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

internal suspend fun moveFavouriteChannel(
    order: Ref.ObjectRef<List<String>>,
    repository: QRepository,
    channelId: String,
): Boolean {
    order.element = repository.effectiveFavouriteChannels().first().map { it.id }
    return channelId in order.element
}
