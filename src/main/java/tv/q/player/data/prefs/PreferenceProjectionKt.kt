/*
 * Maps each flow value to a selected part and emits it only when it differs from the last one.
 */
@file:JvmName("PreferenceProjectionKt")

package tv.q.player.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

fun <T, R> Flow<T>.projectDistinct(select: (T) -> R): Flow<R> = map(select).distinctUntilChanged()
