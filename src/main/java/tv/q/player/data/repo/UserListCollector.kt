/*
 * Turns each emitted list of stored user-list rows into UserList models and passes the mapped list
 * on to the downstream collector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.UserListEntity
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.UserList

private class UserListCollector(private val downstream: FlowCollector<List<UserList>>) : FlowCollector<List<UserListEntity>> {
    override suspend fun emit(value: List<UserListEntity>) {
        downstream.emit(value.map { r ->
            UserList(
                id = r.id, name = r.name,
                kind = runCatching { MediaKind.valueOf(r.kind) }.getOrDefault(MediaKind.LIVE),
                createdAt = r.createdAt,
            )
        })
    }
}
