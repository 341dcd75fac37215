/*
 * Builds the shared header for browse pages and offers two helpers that hide or show the soft
 * keyboard for an Android view. BrowseHeader lays out one row (brand mark, optional badge, title
 * slot, optional trailing content, clock) above an optional updating notice. Both keyboard helpers
 * get the InputMethodManager from the view's context and do nothing if no manager comes back.
 */
package tv.q.player.ui.browse

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.clock.PageClock
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/** Header row of browse pages: brand mark, optional badge, title slot, trailing content and clock,
 *  with an optional "guide updating" notice below. */
@Composable
fun BrowseHeader(
    homeLabel: String,
    onHome: () -> Unit,
    title: @Composable (() -> Unit)? = null,
    updating: Boolean = false,
    trailing: @Composable (() -> Unit)? = null,
    badge: @Composable (() -> Unit)? = null,
) {
    // Theme values are read here; only the notice colour below uses them.
    val q = LocalQ.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 44dp minimum height keeps the row from shrinking when badge and title are absent.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Top alignment overrides the row's vertical centering for the mark alone.
            QMark(
                Modifier
                    .align(Alignment.Top)
                    .padding(top = 4.dp, end = 10.dp)
                    .size(32.dp)
            )
            // With a badge, badge and title boxes both weigh 1f and split the free width equally;
            // without one, the title gets all of it.
            if (badge != null) {
                Box(
                    Modifier
                        .weight(1f)
                        .padding(start = 8.dp, end = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) { badge() }
            }
            // This box is emitted even with a null title, so its weight still pushes trailing
            // content and the clock to the end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (title != null) title()
            }
            // Trailing content comes before the clock, so the clock is always the last item.
            if (trailing != null) trailing()
            HeaderClock()
        }
        // The notice sits under the row, inside the column, only while updating is true.
        if (updating) {
            Text(
                "Guide updating…",
                color = q.ice,
                fontSize = 12.sp,
                fontFamily = outfit,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/** Time-of-day readout at the end of page headers. */
@Composable
private fun HeaderClock() {
    PageClock(Modifier.padding(start = 10.dp))
}

/** Hides the soft keyboard anchored at [view]. */
fun hideImeOnView(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** Show the soft keyboard anchored at [view]. */
fun showImeOnView(view: View) {
    // The view is made focusable in both modes before the keyboard is requested for it.
    view.isFocusable = true
    view.isFocusableInTouchMode = true
    // The suppression covers deprecation warnings on the call below.
    @Suppress("DEPRECATION")
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}
