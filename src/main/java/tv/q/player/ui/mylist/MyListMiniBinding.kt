/*
 * Holds two Compose-observed flags, highlighted and covered, plus a replaceable click callback
 * that defaults to doing nothing.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class MyListMiniBinding {
    var highlighted by mutableStateOf(false)
    var covered by mutableStateOf(false)
    var onClick: () -> Unit = {}
}
