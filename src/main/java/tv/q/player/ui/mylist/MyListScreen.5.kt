/*
 * A competing version of the move read-back: it reads the saved order through settings members
 * (readFirebaseMyListSavedOrder, readPlexFolderSavedOrder) and repository members
 * (activeProfileContextForUiWrite) that this app does not hold. dropMove reads the order back
 * through readbackMove (MyListScreen.kt) instead, so this file stays out of the build.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

private suspend fun readBack(
    session: MyListMoveSession,
    repository: QRepository,
    settings: SettingsStore,
): MyListReadback {
    val profile = repository.activeProfileContextForUiWrite()
    val scope = MyListDeleteScope.sourceScope(session.environment[9] as String?, session.environment[10] as String?)
    val routes = MyListFolderRoutePolicy.routeSourceId(session.environment)
    // Ids stay null unless environment entries 0 to 2 equal the active profile's server id, API
    // base and auth token.
    val ids = if (
        session.environment[0] != profile.serverId ||
        session.environment[1] != profile.apiBase ||
        session.environment[2] != profile.authToken
    ) null else when (routes.size) {
        0 -> settings.readFirebaseMyListSavedOrder(profile.serverId, profile.profileId)
        1 -> settings.readPlexFolderSavedOrder(
            session.environment[8] as String,
            routes[0],
            profile.serverId,
        )
        else -> null
    }
    // Flags and base ids are carried over from the session unchanged.
    return MyListReadback(flags = session.flags, baseIds = session.baseIds, ids = ids, scope = scope)
}
