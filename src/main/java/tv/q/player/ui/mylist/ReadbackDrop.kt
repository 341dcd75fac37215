/*
 * Reads back the held move's stored result by handing the repository, settings and move to
 * readbackMove.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

internal suspend fun readbackDrop(
    heldMove: MyListMoveSession,
    repo: QRepository,
    settings: SettingsStore,
): MyListReadback? =
    readbackMove(repo, settings, heldMove)
