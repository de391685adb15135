/*
 * Looks up a retry policy by exact handler id; any id without an entry, such as "other", gets the
 * default policy.
 */
package io.meldabex.outbox.retry

/** Retry policies by handler id, with [defaultPolicy] for handlers that have none of their own. */
class OutboxRetryPolicyRegistry(
    private val defaultPolicy: OutboxRetryPolicy,
    private val policiesByHandlerId: Map<String, OutboxRetryPolicy> = emptyMap(),
) {
    fun getByHandlerId(handlerId: String) = policiesByHandlerId[handlerId] ?: defaultPolicy
}
