/*
 * A two-argument function object for a composable call. It holds a VodItem, three flags, a Long, a
 * list, a map, five callbacks and two Int values. On invoke it casts the arguments to Composer and
 * Int and passes all fourteen fields, followed by those two, to one helper.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.Composer
import tv.q.player.data.model.VodItem

class `MovieDetailLayoutKt$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: VodItem,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: List<*>,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Map<*, *>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function1<*, *>,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        // If the second argument is not an Int, the cast throws before the helper runs.
        return `$r8$lambda$WvKnhZ9W9ITy59FiNQdplrgfp3w`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, p0 as Composer, p1 as Int)
    }
}
