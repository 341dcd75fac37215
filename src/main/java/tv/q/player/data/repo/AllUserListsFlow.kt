/*
 * Exposes the stored user-list rows as a user-list flow; each collect wraps the downstream collector
 * with the repository in a UserListsCollector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.UserListEntity
import tv.q.player.data.model.UserList

class AllUserListsFlow(
    private val upstream: Flow<List<UserListEntity>>,
    private val repo: QRepository,
) : Flow<List<UserList>> {
    override suspend fun collect(collector: FlowCollector<List<UserList>>) {
        upstream.collect(UserListsCollector(collector, repo))
    }
}
