package io.meldabex.outbox.handler

import java.time.Instant

/** What a fallback handler learns about the record whose handler failed. */
data class OutboxFailureContext(
    val recordId: String,
    val key: String,
    val createdAt: Instant,
    val failureCount: Int,
    val exception: Throwable,
    val handlerId: String,
    val retriesExhausted: Boolean,
    val nonRetryable: Boolean,
    val context: Map<String, String>,
)
