/*
 * Builds an artwork client from a caller's base client, keeping its other settings but replacing
 * dispatcher and connection pool with tighter limits and short timeouts. An interceptor retries
 * each call at most once: at once after an I/O failure, or after 250 ms on a retryable status.
 */
package tv.q.player.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object ArtworkHttp {
    fun client(base: OkHttpClient): OkHttpClient = base.newBuilder()
        .dispatcher(Dispatcher().apply {
            maxRequests = 12
            maxRequestsPerHost = 6
        })
        .connectionPool(ConnectionPool(8, 2, TimeUnit.MINUTES))
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                var attempt = 0
                while (true) {
                    val response = try {
                        chain.proceed(chain.request())
                    } catch (error: IOException) {
                        // A second failure or a cancelled call rethrows the error.
                        if (attempt >= 1 || chain.call().isCanceled()) throw error
                        attempt++
                        continue
                    }
                    if (attempt < 1 && response.code in listOf(408, 429, 500, 502, 503, 504) &&
                        !chain.call().isCanceled()
                    ) {
                        // Closing the discarded response releases its connection; whatever the
                        // retry returns is passed back, even an error code.
                        response.close()
                        Thread.sleep(250)
                        attempt++
                        continue
                    }
                    return response
                }
            }
        })
        .build()
}
