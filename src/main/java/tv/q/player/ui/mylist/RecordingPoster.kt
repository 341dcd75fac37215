/*
 * Suspends while RecordingStills resolves a recording poster, passing the application context
 * rather than the caller's.
 */
package tv.q.player.ui.mylist

import android.content.Context
import tv.q.player.player.RecordingStills

internal suspend fun recordingPoster(context: Context, id: String, path: String): String? =
    RecordingStills.poster(context.applicationContext, id, path)
