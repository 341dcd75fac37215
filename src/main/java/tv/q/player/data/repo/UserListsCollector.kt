/*
 * Maps stored user-list rows one to one, in order, to UserList models and emits the whole
 * converted list downstream.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.UserListEntity
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.UserList

internal class UserListsCollector(
    private val collector: FlowCollector<List<UserList>>,
    private val repository: QRepository,
) : FlowCollector<List<UserListEntity>> {
    override suspend fun emit(value: List<UserListEntity>) {
        collector.emit(
            value.map {
                UserList(
                    id = it.id,
                    name = it.name,
                    kind = runCatching { MediaKind.valueOf(it.kind) }.getOrDefault(MediaKind.LIVE),
                    createdAt = it.createdAt,
                )
            },
        )
    }
}
