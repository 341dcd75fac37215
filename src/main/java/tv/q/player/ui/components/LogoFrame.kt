/*
 * Holds an optional logo bitmap and a finished flag, both defaulting empty.
 */
package tv.q.player.ui.components

import androidx.compose.ui.graphics.ImageBitmap

internal data class LogoFrame(val bitmap: ImageBitmap? = null, val finished: Boolean = false)
