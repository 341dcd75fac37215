/*
 * Lays out the hub bar as a full-width padded row with one equally wide tab per entry of Hub.bar,
 * in that order. Each tab is marked selected when it equals current. It is marked focused only
 * when NavState's pane is Hub and hubIndex equals the tab's position, so selection and focus can
 * sit on different tabs. A click only passes the hub to onSelect.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

/** Top bar: one equally weighted tab per hub; focus follows the nav state's hub index. */
@Composable
fun DeskHubRow(current: Hub, nav: NavState, onSelect: (Hub) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = HubBarInsets.StartDp.dp,
                top = HubBarInsets.TopDp.dp,
                end = HubBarInsets.EndDp.dp,
                bottom = HubBarInsets.BottomDp.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index here must line up with NavState.hubIndex, so reordering Hub.bar changes which
        // tab a given hubIndex focuses.
        Hub.bar.forEachIndexed { index, h ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                val selected = h == current
                HubTab(
                    hub = h,
                    selected = selected,
                    highlighted = nav.pane == NavPane.Hub && nav.hubIndex == index,
                    onClick = { onSelect(h) },
                )
            }
        }
    }
}
