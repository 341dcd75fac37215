/*
 * Turns an uncaught coroutine failure during capture into a message on the recording manager,
 * falling back to a fixed text when the exception has none.
 */
package tv.q.player.player

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Reports an uncaught capture failure as the manager's message; cancellation stays silent. */
internal class RecordServiceExceptionHandler(private val service: RecordService) :
    CoroutineExceptionHandler,
    AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation is a normal way for a coroutine to end, so it shows no message.
        if (exception is CancellationException) return
        // Any failure while setting the message is swallowed so it cannot escape the handler.
        runCatching {
            service.manager.setMessage(exception.message ?: "Recording failed")
        }
    }
}
