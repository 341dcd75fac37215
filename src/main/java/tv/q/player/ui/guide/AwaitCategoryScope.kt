package tv.q.player.ui.guide

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryScope

// Suspends until the current library scope equals the stored one.
internal suspend fun awaitCategoryScope(
    currentLibraryScope: State<LibraryScope>,
    stored: LibraryScope,
): LibraryScope =
    snapshotFlow { currentLibraryScope.value }
        .first { current -> current == stored }
