/*
 * Exception handler for EPG ingest coroutines that writes one error line under the tag QRepo.
 */
package tv.q.player.data.repo

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs only the exception's class name, never its message. */
class EpgIngestExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The caller passes the key to the constructor, normally CoroutineExceptionHandler.Key.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only simpleName is logged, so the message and stack trace never appear.
        Log.e(
            "QRepo",
            "epg ingest crashed (${exception.javaClass.simpleName}); details withheld",
        )
    }
}
