/*
 * Untyped fallback contract: implementers receive the raw payload and failure details.
 */
package io.meldabex.outbox.handler

/** A handler with a fallback for payloads of any type whose handling failed. */
interface OutboxHandlerWithFallback {
    fun handleFailure(
        payload: Any,
        context: OutboxFailureContext,
    )
}
