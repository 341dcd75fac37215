/*
 * Callback that stores the picked preview source in a shared state holder, replacing any earlier
 * value.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.MutableState

internal class SeriesDetailPreviewPick(
    private val previewSource: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(source: String) {
        previewSource.value = source
    }
}
