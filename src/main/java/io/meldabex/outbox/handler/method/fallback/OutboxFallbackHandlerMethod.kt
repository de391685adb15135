/*
 * Subclasses adapt one reflected method on a bean to a uniform call that takes an untyped payload
 * and the failure context.
 */
package io.meldabex.outbox.handler.method.fallback

import io.meldabex.outbox.handler.OutboxFailureContext
import io.meldabex.outbox.handler.method.BaseHandlerMethod
import java.lang.reflect.Method

/** A handler method called with the payload and [OutboxFailureContext] of a failed record. */
abstract class OutboxFallbackHandlerMethod(
    bean: Any,
    method: Method,
) : BaseHandlerMethod(bean, method) {
    /**
     * Exceptions thrown by the handler propagate with their own type.
     */
    abstract fun invoke(
        payload: Any,
        context: OutboxFailureContext,
    )
}
