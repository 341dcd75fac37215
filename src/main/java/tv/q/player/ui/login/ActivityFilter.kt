/*
 * Predicate that is true only for Activity instances, and false for null.
 */
package tv.q.player.ui.login

import android.app.Activity

object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is Activity
    }
}
