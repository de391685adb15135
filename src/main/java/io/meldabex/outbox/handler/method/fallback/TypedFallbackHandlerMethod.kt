package io.meldabex.outbox.handler.method.fallback

import io.meldabex.outbox.handler.OutboxFailureContext
import java.lang.reflect.Method

/**
 * Represents a typed fallback handler method targeting a specific payload type.
 */
class TypedFallbackHandlerMethod(
    bean: Any,
    method: Method,
) : OutboxFallbackHandlerMethod(bean, method) {
    /**
     * Invokes the typed fallback handler method.
     *
     * @param payload The typed payload object that failed processing
     * @param context The failure context containing failure details
     */
    override fun invoke(payload: Any, context: OutboxFailureContext) {
        // The payload is not cast here. A mismatched payload type makes reflective invoke throw
        // IllegalArgumentException.
        invokeMethod(payload, context)
    }
}
