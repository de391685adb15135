package io.meldabex.outbox.handler.method.fallback

import io.meldabex.outbox.handler.OutboxFailureContext
import java.lang.reflect.Method

/**
 * Represents a generic fallback handler method that processes any payload type.
 */
class GenericFallbackHandlerMethod(
    bean: Any,
    method: Method,
) : OutboxFallbackHandlerMethod(bean, method) {
    /**
     * Invokes the generic fallback handler method.
     *
     * @param payload The payload object that failed processing
     * @param context The failure context containing failure details
     */
    override fun invoke(payload: Any, context: OutboxFailureContext) {
        // Arguments follow the (payload, context) order that the factory's two-parameter check
        // requires.
        invokeMethod(payload, context)
    }
}
