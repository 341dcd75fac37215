/*
 * Runs a suspend request up to three times and wraps the outcome in a Result. Only HTTP 5xx and
 * plain I/O failures are retried, with a growing delay between attempts.
 */
package tv.q.player.data.repo

import java.io.IOException
import java.net.ProtocolException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import retrofit2.HttpException

object CatalogueFetch {
    suspend fun <T> fetch(request: suspend () -> T): Result<T> {
        repeat(3) { attempt ->
            currentCoroutineContext().ensureActive()
            try {
                return Result.success(request())
            } catch (ce: CancellationException) {
                // Cancellation is rethrown rather than wrapped, so the caller stops instead of
                // receiving a failure Result.
                throw ce
            } catch (failure: Exception) {
                currentCoroutineContext().ensureActive()
                // Only server errors and plain I/O failures are retried
                val retryable = when (failure) {
                    is HttpException -> failure.code() in 500..599
                    is SSLException, is ProtocolException, is UnknownHostException -> false
                    is IOException -> true
                    else -> false
                }
                if (!retryable) return Result.failure(failure)
                // The third attempt (index 2) returns its failure instead of waiting again.
                if (attempt == 2) return Result.failure(failure)
                // The delay is 250 ms after the first failure and 500 ms after the second.
                delay(250L * (attempt + 1))
            }
        }
        // Reached only if the loop ends without returning, which the attempt == 2 check prevents.
        error("Unreachable")
    }
}
