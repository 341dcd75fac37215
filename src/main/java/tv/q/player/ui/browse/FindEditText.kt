/*
 * A single-line search field that opens and closes the soft keyboard itself and shares editor
 * state through the FindImeSession. openIme marks the session active, takes focus and posts a
 * tokened showSoftInput. closeIme stamps the dismissal, voids pending requests, hides the keyboard
 * and drops focus. A layout listener, registered only while attached, closes the editor once the
 * IME inset vanishes after having been seen. Key events that the dismissal claims as gesture tails
 * are swallowed before the field or IME sees them, and detaching always closes the editor and
 * clears the session's hide handle.
 */
package tv.q.player.ui.browse

import android.content.Context
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import tv.q.player.R
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.FindImeSession
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.search.FindBox

/**
 * The FIND search field: a plain keyboard `EditText` styled like the dpad box
 * instead of a Compose `TextField`.
 *
 * `onEditing` reports whether the keyboard is open. BACK is consumed in
 * `onKeyPreIme` while editing, so the keyboard closes first.
 */
internal class FindEditText(context: Context, private val session: FindImeSession) :
    EditText(context) {

    /** Receives typed text; programmatic [syncQuery] updates are not echoed back. */
    var onQuery: (String) -> Unit = {}

    /** Called with true when the keyboard opens and false when it closes. */
    var onEditing: (Boolean) -> Unit = {}

    /** Separate from [FindImeSession.editorActive]: that is intent, this is
     * the keyboard's reported presence. */
    private var keyboardVisible = false

    /** Generation token for a pending `showSoftInput`; a superseded request
     * never opens the keyboard. */
    private var requestId = 0
    /**
     * While true, afterTextChanged does not forward text to onQuery, so syncQuery's own setText is
     * never reported as typing.
     */
    private var syncingQuery = false

    /** True once the IME inset has been seen visible while editing. */
    private var sawVisibleInsets = false

    /** While editing, follows the IME inset: visible marks the keyboard open,
     * gone after having been seen closes the editor. */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (!session.editorActive) return@OnGlobalLayoutListener
        val visible = ViewCompat.getRootWindowInsets(this)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        // An absent inset closes the editor only after a visible one was seen. Without that flag,
        // a layout pass before the keyboard appears would close the editor at once.
        if (visible) {
            sawVisibleInsets = true
            keyboardVisible = true
            onEditing(true)
        } else if (sawVisibleInsets) {
            closeIme()
        }
    }

    init {
        setSingleLine(true)
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // Typographic style only; the native background is stripped.
        background = null
        setPadding(0, 0, 0, 0)
        textSize = 14f
        typeface = ResourcesCompat.getFont(context, R.font.outfit_regular)
        isFocusable = false  // focus is taken only when the editor opens
        isCursorVisible = true

        // While the editor is already open, a click does nothing, because openIme returns early.
        setOnClickListener { openIme() }

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is reported as an empty string.
                if (!syncingQuery) onQuery(s?.toString().orEmpty())
            }
        })

        // Actions that finish the IME close the keyboard.
        setOnEditorActionListener { _, actionId, event ->
            if (FindBox.finishesIme(actionId, event?.keyCode)) {
                closeIme(); true
            } else false
        }
    }

    fun syncQuery(query: String) {
        // An unchanged query leaves text and caret untouched; otherwise the new text is set and
        // the caret moved to its end.
        if (text.toString() == query) return
        syncingQuery = true
        setText(query)
        setSelection(length())
        syncingQuery = false
    }

    /** Opens the keyboard; does nothing while the editor is already active. */
    fun openIme() {
        if (session.editorActive) return
        // closeIme bumps requestId, so a close before the posted block runs makes its check fail
        // and the keyboard stays hidden.
        val request = ++requestId
        session.editorActive = true
        // The session can close this editor from outside through hide until detach clears it.
        session.hide = ::closeIme
        isFocusableInTouchMode = true
        isFocusable = true
        requestFocus()
        setSelection(length())
        post {
            // Skip if superseded by a later open/close or no longer attached.
            if (request != requestId || !isAttachedToWindow) return@post
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            keyboardVisible = true
            onEditing(true)
        }
    }

    fun closeIme() {
        // Closing an inactive editor has no effect, so repeated closes and the close on detach
        // report onEditing(false) at most once per open.
        if (!session.editorActive) return
        val now = SystemClock.uptimeMillis()
        // The stamp uses uptimeMillis, the same clock as the KeyEvent down and event times that
        // trailing passes to consume.
        session.dismissal.dismiss(now)
        // Supersede any pending showSoftInput request.
        requestId += 1
        keyboardVisible = false
        sawVisibleInsets = false
        hideImeOnView(this)
        clearFocus()
        // The field stays unfocusable until the next openIme makes it focusable again.
        isFocusable = false
        session.editorActive = false
        onEditing(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with removal in onDetachedFromWindow, so the listener never outlives the
        // attachment.
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        closeIme()
        // Drop the session's close handle to this view.
        session.hide = null
        super.onDetachedFromWindow()
    }

    /** True when the session's dismissal swallows this key event as the tail
     * of a dismiss gesture. */
    private fun trailing(event: KeyEvent): Boolean = keyToDpad(event.keyCode)?.let { dpad ->
        session.dismissal.consume(
            dpad,
            event.downTime, event.eventTime,
            event.action == KeyEvent.ACTION_UP,
        )
    } == true

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // The tail check runs before BACK handling, so a claimed event is consumed even when it is
        // BACK while editing.
        if (trailing(event)) return true
        // While editing, BACK only closes the keyboard.
        if (session.editorActive && keyToDpad(keyCode) == Dpad.Back) {
            closeIme(); return true
        }
        // Outside editing, BACK and all other keys keep their normal pre-IME handling.
        return super.onKeyPreIme(keyCode, event)
    }

    /** Swallowed key tails never reach the field. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // This repeats the tail check for events that bypass onKeyPreIme, such as those arriving
        // when no IME is involved.
        if (trailing(event)) return true
        return super.dispatchKeyEvent(event)
    }
}
