/*
 * Checks the OutboxRecord extensions that build failure context and metadata. In particular, the
 * retry flags must come from the policy registered for the record's handler id, not from the
 * default policy.
 */
package io.meldabex.outbox.handler.invoker

import io.meldabex.outbox.OutboxRecord
import io.meldabex.outbox.handler.OutboxFailureContext
import io.meldabex.outbox.handler.OutboxRecordMetadata
import io.meldabex.outbox.retry.OutboxRetryPolicy
import io.meldabex.outbox.retry.OutboxRetryPolicyRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Instant

class OutboxRecordProcessorExtensionsTest {
    /**
     * "strict" allows 3 failures and treats IllegalArgumentException as non-retryable; every other
     * id gets 10 retries and no non-retryable exceptions.
     */
    private val registry =
        OutboxRetryPolicyRegistry(
            OutboxRetryPolicy(10),
            mapOf("strict" to OutboxRetryPolicy(3, setOf(IllegalArgumentException::class.java))),
        )

    private fun record(handlerId: String, failureCount: Int) =
        OutboxRecord("id-1", "key-1", "payload", mapOf("tenant" to "a"), Instant.EPOCH, handlerId, failureCount)

    /**
     * Reduces the failure context to the pair (retriesExhausted, nonRetryable).
     */
    private fun flags(handlerId: String, failureCount: Int, exception: Throwable) =
        record(handlerId, failureCount).toFailureContext(exception, registry).let { it.retriesExhausted to it.nonRetryable }

    @Test
    fun `failure context uses the handler's own retry policy`() {
        val exception = IllegalArgumentException("bad")
        assertEquals(
            OutboxFailureContext("id-1", "key-1", Instant.EPOCH, 3, exception, "strict", true, true, mapOf("tenant" to "a")),
            record("strict", 3).toFailureContext(exception, registry),
        )
        // failureCount 2 is below strict's limit of 3, so only nonRetryable is true.
        assertEquals(false to true, flags("strict", 2, exception))
        assertEquals(false to false, flags("strict", 2, IllegalStateException()))
        // "other" uses the default policy: 3 < 10, and IllegalArgumentException is retryable
        // there.
        assertEquals(false to false, flags("other", 3, exception))
        // 10 reaches the default limit of 10 (>=), so retries count as exhausted.
        assertEquals(true to false, flags("other", 10, exception))
    }

    @Test
    fun `metadata carries the record's fields`() {
        assertEquals(
            OutboxRecordMetadata("key-1", "strict", Instant.EPOCH, mapOf("tenant" to "a"), 3),
            record("strict", 3).toMetadata(),
        )
    }
}
