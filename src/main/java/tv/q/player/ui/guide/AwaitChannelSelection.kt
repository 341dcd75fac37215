/*
 * Suspends until the observed channel id list and library scope both equal the expected ones, then
 * returns that matching pair.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryScope

// Suspends until both the channel ids and the library scope match the expected values.
internal suspend fun awaitChannelSelection(
    currentChannelIds: State<List<String>>,
    currentLibraryScope: State<LibraryScope>,
    actual: List<String>,
    stored: LibraryScope,
): Pair<List<String>, LibraryScope> =
    snapshotFlow {
        // Both states are read in one block, so a change to either re-emits. List equality is
        // element-wise and order-sensitive.
        currentChannelIds.value to currentLibraryScope.value
    }.first { current ->
        current.first == actual && current.second == stored
    }
