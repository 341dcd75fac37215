@file:JvmName("TouchMoveKt")

package tv.q.player.ui.input

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/** Whether lists follow the finger on the current device; a TV UI mode turns it off. */
@Composable
fun listsFollowFinger(): Boolean =
    TouchMove.listsFollowFinger((LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION)
