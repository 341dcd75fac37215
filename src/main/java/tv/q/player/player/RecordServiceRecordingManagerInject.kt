/*
 * Resolves a RecordingManager on demand from the Koin scope of the given Android component,
 * passing the optional qualifier and parameters through.
 */
package tv.q.player.player

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RecordServiceRecordingManagerInject(
    private val callback: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<RecordingManager> {
    /**
     * Every call performs a fresh scope lookup; nothing is cached here.
     */
    @OptIn(KoinInternalApi::class)
    override operator fun invoke(): RecordingManager =
        callback.getKoinScope().get(RecordingManager::class, qualifier, parameters)
}
