/*
 * The app's one-line text field: a card with the hint drawn by QFieldPlaceholderBox while empty,
 * an ice ring while focused, a Show/Hide toggle for passwords, and the IME's Done handed to onDone.
 * When it takes focus, or the viewport it sits in changes height (as when the keyboard opens), it
 * asks its scrolling parents to bring it into view.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun QField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
    password: Boolean = false,
    /** Height in px of the scrolling viewport the field sits in; 0 when unknown. */
    viewportPx: Int = 0,
) {
    val q = LocalQ.current
    val shape = RoundedCornerShape(10.dp)
    var focused by remember { mutableStateOf(false) }
    var hidden by remember { mutableStateOf(true) }
    val bring = remember { BringIntoViewRequester() }
    val placeholder = remember(value, q, hint) { QFieldPlaceholderBox(value, q, hint) }
    LaunchedEffect(focused, viewportPx) { if (focused) runCatching { bring.bringIntoView() } }
    Row(
        modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bring)
            .background(q.card, shape)
            .border(if (focused) q.outlineWidth else 1.dp, if (focused) q.ice else q.stroke, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                    .onFocusChanged { focused = it.isFocused },
                singleLine = true,
                textStyle = TextStyle(color = q.text, fontSize = 16.sp, fontFamily = outfit),
                cursorBrush = SolidColor(q.ice),
                visualTransformation = if (password && hidden) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
                // Called from a composable lambda: a class whose supertype is a composable function
                // type is not handed the composer when BasicTextField invokes it as a value.
                decorationBox = { inner -> placeholder(inner) },
            )
        }
        if (password) {
            Text(
                PasswordReveal.label(hidden),
                Modifier
                    .padding(start = 10.dp)
                    .clickable { hidden = PasswordReveal.nextHidden(hidden) },
                color = q.ice,
                fontSize = 12.sp,
                fontFamily = outfit,
            )
        }
    }
}
