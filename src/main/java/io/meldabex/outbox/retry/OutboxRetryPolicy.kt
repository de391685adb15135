/*
 * Holds a retry limit and a set of non-retryable exceptions. isInstance matching means subclasses
 * of a listed exception are also not retried.
 */
package io.meldabex.outbox.retry

/** Allows up to [maxRetries] failures and never retries instances of [nonRetryableExceptions]. */
class OutboxRetryPolicy(
    private val maxRetries: Int,
    private val nonRetryableExceptions: Set<Class<out Throwable>> = emptySet(),
) {
    fun maxRetries() = maxRetries

    fun shouldRetry(exception: Throwable) = nonRetryableExceptions.none { it.isInstance(exception) }
}
