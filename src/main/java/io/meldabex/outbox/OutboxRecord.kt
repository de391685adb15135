package io.meldabex.outbox

import java.time.Instant

/** A stored outbox record, as seen by the handler [handlerId] that processes it. */
data class OutboxRecord<T>(
    val id: String,
    val key: String,
    val payload: T,
    val context: Map<String, String>,
    val createdAt: Instant,
    val handlerId: String,
    val failureCount: Int,
) {
    /** True once [failureCount] has reached [maxRetries]. */
    fun retriesExhausted(maxRetries: Int) = failureCount >= maxRetries
}
