/*
 * Gathers the stateless rules the search field follows while handling input, from its placeholder
 * and Back handling to turning hardware key codes into typed text. Each function reads only its
 * arguments, so callers pass the current query, pane and mic state on every event, and the
 * functions can be called in any order.
 */
package tv.q.player.ui.search

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

/**
 * Pure logic behind the find box.
 */
internal object FindBox {
    /**
     * What draws inside the field: the hint, or while listening the listening status
     * (a default text when the status is blank).
     */
    fun placeholder(listening: Boolean, status: String, hint: String): String =
        if (listening) status.ifBlank { "Listening…" } else hint

    /** Back clears the query first when it is non-empty. */
    fun backClearsQuery(query: String): Boolean = query.isNotEmpty()

    /** IME Search/Done or a hardware Enter finishes input. */
    fun finishesIme(action: Int, keyCode: Int?): Boolean =
        action == EditorInfo.IME_ACTION_SEARCH ||
            action == EditorInfo.IME_ACTION_DONE ||
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    /** Key presses edit the field only on the find pane and not while the mic is highlighted. */
    fun shouldEdit(findPane: Boolean, micHighlighted: Boolean): Boolean = findPane && !micHighlighted

    /**
     * Maps a letter, digit or space key code to its text; letters are upper-cased when [shift] is set.
     * Other codes give null.
     */
    fun fromKeyCode(code: Int, shift: Boolean = false): String? {
        // Letter key codes are contiguous, so the offset from KEYCODE_A picks the letter:
        // KEYCODE_C minus KEYCODE_A is 2, which gives 'c', or "C" when shift is set.
        val letter = (KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z).takeIf { code in it }
            ?.let { (code - KeyEvent.KEYCODE_A + 'a'.code).toChar() }
        if (letter != null) return if (shift) letter.uppercaseChar().toString() else letter.toString()
        if (code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // Digits are mapped the same way from KEYCODE_0, and shift has no effect on them.
            return (code - KeyEvent.KEYCODE_0 + '0'.code).toChar().toString()
        }
        // Any other code, punctuation included, gives null.
        return if (code == KeyEvent.KEYCODE_SPACE) " " else null
    }
}
