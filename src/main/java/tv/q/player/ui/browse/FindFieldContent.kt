/*
 * Draws the inline find field as a Compose row holding a search glyph and an Android EditText
 * hosted through AndroidView. Typed text and editing changes leave the view through the callbacks
 * held in currentQuery and currentEditing. Query, text size, colours and hint go back into the
 * view on each update. The created view is stored in editor so a FindFieldDisposable can close its
 * IME when the field leaves composition.
 */
package tv.q.player.ui.browse

import android.content.Context
import android.util.TypedValue
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import tv.q.player.ui.nav.FindImeSession
import tv.q.player.ui.search.FindBox
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Body of the inline find field: a search glyph and the query [FindEditText] on the field's card background. */
internal class FindFieldContent(
    private val tokens: QTokens,
    private val shape: RoundedCornerShape,
    private val session: FindImeSession,
    private val currentQuery: State<(String) -> Unit>,
    private val currentEditing: State<(Boolean) -> Unit>,
    private val query: String,
    private val editorTextPx: Float,
    private val listening: Boolean,
    private val voiceStatus: String,
    private val hint: String,
    /** Receives the live [FindEditText] from its factory; read by [FindFieldDisposable] to close the IME. */
    private val editor: MutableState<FindEditText?>,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(p1: BoxScope): Unit = with(p1) {
        // The card colour is drawn at 92% opacity inside the given shape, and only horizontal
        // padding is applied, so the row keeps its full height for vertical centring.
        Row(
            Modifier
                .fillMaxSize()
                .background(tokens.card.copy(alpha = 0.92f), shape)
                .padding(horizontal = 14.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("\u2315", color = tokens.ice, fontFamily = outfit, fontSize = 18.sp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the editor all the row width left over after the glyph and the 10
            // dp spacer.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The factory is remembered per session and State holder. Its callbacks read
                // .value only when invoked, so a newer query or editing callback reaches the
                // existing view without a new factory.
                val factory = remember(session, currentQuery, currentEditing) {
                    { context: Context ->
                        FindEditText(context, session).apply {
                            onQuery = { text -> currentQuery.value(text) }
                            onEditing = { editing -> currentEditing.value(editing) }
                            // Publishing the view here lets FindFieldDisposable close the IME
                            // later; if this never runs, editor stays null and dispose does
                            // nothing.
                            editor.value = this
                        }
                    }
                }
                // Keyed on every value it applies, so a changed query, size, theme or hint gives
                // AndroidView a new update lambda that pushes those values into the view.
                val update = remember(query, editorTextPx, tokens, listening, voiceStatus, hint) {
                    { view: FindEditText ->
                        view.syncQuery(query)
                        // COMPLEX_UNIT_PX takes editorTextPx as raw pixels, so no sp scaling is
                        // added on top.
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, editorTextPx)
                        view.setTextColor(tokens.text.toArgb())
                        view.setHintTextColor(tokens.muted.toArgb())
                        view.hint = FindBox.placeholder(listening, voiceStatus, hint)
                    }
                }
                // The editor has a fixed 40 dp height and is centred vertically in the row.
                AndroidView(
                    factory = factory,
                    update = update,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                )
            }
        }
    }
}
