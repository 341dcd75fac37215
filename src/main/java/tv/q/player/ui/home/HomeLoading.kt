package tv.q.player.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

/** Starts the rail with an empty list before the source emits. */
internal fun <T> Flow<List<T>>.homeRail(): Flow<List<T>> = onStart { emit(emptyList()) }
