/*
 * Adapts the stored user-list flow as a cold flow: each collect runs the upstream through a new
 * UserListsCollector, which delivers the converted lists to the given collector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.UserListEntity
import tv.q.player.data.model.UserList

internal class UserListsFlow(
    private val upstream: Flow<List<UserListEntity>>,
    private val repository: QRepository,
) : Flow<List<UserList>> {
    override suspend fun collect(collector: FlowCollector<List<UserList>>) {
        upstream.collect(UserListsCollector(collector, repository))
    }
}
