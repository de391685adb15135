/*
 * Builds the failure context and metadata views of an outbox record; only the failure context
 * consults the retry policy registry, which adds the retries-exhausted and non-retryable flags.
 */
package io.meldabex.outbox.handler.invoker

import io.meldabex.outbox.OutboxRecord
import io.meldabex.outbox.handler.OutboxFailureContext
import io.meldabex.outbox.handler.OutboxRecordMetadata
import io.meldabex.outbox.retry.OutboxRetryPolicyRegistry

/**
 * Convert OutboxRecord to OutboxFailureContext.
 */
fun OutboxRecord<*>.toFailureContext(
    handlerException: Throwable,
    retryPolicyRegistry: OutboxRetryPolicyRegistry
): OutboxFailureContext {
    // The policy is looked up by handler id, so each handler's own policy sets both flags; the
    // non-retryable flag is true when that policy declines this exception.
    val retryPolicy = retryPolicyRegistry.getByHandlerId(handlerId)
    return OutboxFailureContext(
        id,
        key,
        createdAt,
        failureCount,
        handlerException,
        handlerId,
        retriesExhausted(retryPolicy.maxRetries()),
        !retryPolicy.shouldRetry(handlerException),
        context
    )
}

/**
 * Convert OutboxRecord to OutboxRecordMetadata.
 */
fun OutboxRecord<*>.toMetadata(): OutboxRecordMetadata {
    return OutboxRecordMetadata(
        key,
        handlerId,
        createdAt,
        context,
        failureCount
    )
}
