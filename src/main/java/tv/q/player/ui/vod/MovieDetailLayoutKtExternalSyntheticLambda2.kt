/*
 * A zero-argument function object that holds an index, a mutable state, a list, a callback, a
 * VodItem and three more callbacks. Each invoke passes all eight fields in declaration order to
 * one helper and returns its result.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.MutableState
import tv.q.player.data.model.VodItem

class `MovieDetailLayoutKt$$ExternalSyntheticLambda2`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: VodItem,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function0<*>
) : Function0<Any?> {
    override fun invoke(): Any? {
        return `$r8$lambda$NQ47ZMYPFVInO2fZN_t6ztgQQLs`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
