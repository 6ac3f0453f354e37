/*
 * Runs a request again and again until it returns, waiting between attempts. The two wrappers only
 * choose which exceptions count as retryable: I/O errors, plus ESI server errors for the first
 * wrapper. The core loop rethrows any other exception and reports just the first retried failure.
 */
package ixlavik.utils

import eve.esi.infrastructure.ServerException
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

suspend fun <T> sendEsiRequestWithRetry(
    delay: Duration = 30.seconds,
    onFirstException: (Exception) -> Unit = {},
    request: () -> T
): T {
    return sendRequestWithRetry(
        delay,
        {
            when (it) {
                is IOException -> true
                is ServerException -> true
                else -> false
            }
        },
        onFirstException,
        request
    )
}

suspend fun <T> sendRequestWithRetry(
    delay: Duration = 30.seconds,
    onFirstException: (Exception) -> Unit = {},
    request: () -> T
): T {
    return sendRequestWithRetry(
        delay,
        {
            when (it) {
                is IOException -> true
                else -> false
            }
        },
        onFirstException,
        request
    )
}

suspend fun <T> sendRequestWithRetry(
    delay: Duration = 10.seconds,
    retryWhenThrown: (Exception) -> Boolean,
    onFirstException: (Exception) -> Unit,
    request: () -> T
): T {
    var first = true
    // There is no attempt limit, so repeated retryable failures loop forever. The loop ends
    // without a result only on a non-retryable exception or a cancellation thrown from the delay.
    while (true) {
        try {
            return request()
        } catch (e: Exception) {
            if (retryWhenThrown(e)) {
                if (first) {
                    first = false
                    onFirstException(e)
                }
                kotlinx.coroutines.delay(delay)
            } else throw e
        }
    }
}
