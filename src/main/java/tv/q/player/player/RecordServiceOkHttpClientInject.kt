/*
 * Resolves an OkHttpClient on demand from the Koin scope of the given Android component, passing
 * the optional qualifier and parameters through.
 */
package tv.q.player.player

import android.content.ComponentCallbacks
import okhttp3.OkHttpClient
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RecordServiceOkHttpClientInject(
    private val callback: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<OkHttpClient> {
    /**
     * Every call performs a fresh scope lookup; nothing is cached here.
     */
    @OptIn(KoinInternalApi::class)
    override operator fun invoke(): OkHttpClient =
        callback.getKoinScope().get(OkHttpClient::class, qualifier, parameters)
}
