package tv.q.player.ui.guide

import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.repo.QRepository

/**
 * Reads the current library scope from the repository once.
 */
suspend fun libraryScopeLookup(repo: QRepository): LibraryScope =
    repo.libraryScope.first()
