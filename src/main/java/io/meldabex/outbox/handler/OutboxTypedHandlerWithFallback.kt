/*
 * Typed fallback contract: the payload arrives already typed as T.
 */
package io.meldabex.outbox.handler

/** A handler with a fallback for payloads of type [T] whose handling failed. */
interface OutboxTypedHandlerWithFallback<T> {
    fun handleFailure(
        payload: T,
        context: OutboxFailureContext,
    )
}
