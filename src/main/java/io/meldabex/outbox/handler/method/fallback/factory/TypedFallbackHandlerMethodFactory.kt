/*
 * Builds typed fallback methods in two ways: from reflected methods whose first parameter is any
 * class other than Any and whose second is OutboxFailureContext, or from a bean implementing
 * OutboxTypedHandlerWithFallback, via its handleFailure method.
 */
package io.meldabex.outbox.handler.method.fallback.factory

import io.meldabex.outbox.handler.OutboxFailureContext
import io.meldabex.outbox.handler.OutboxTypedHandlerWithFallback
import io.meldabex.outbox.handler.method.fallback.OutboxFallbackHandlerMethod
import io.meldabex.outbox.handler.method.fallback.TypedFallbackHandlerMethod
import io.meldabex.outbox.handler.method.internal.ReflectionUtils
import java.lang.reflect.Method

/**
 * Creates typed fallback handler methods.
 *
 * Recognizes methods that accept (T, [OutboxFailureContext]) where T
 * is not [Any], and methods implementing [OutboxTypedHandlerWithFallback].
 */
class TypedFallbackHandlerMethodFactory : OutboxFallbackHandlerMethodFactory {
    /**
     * This test mirrors the generic factory's, so any two-parameter method ending in
     * OutboxFailureContext matches exactly one of the two factories.
     */
    override fun supports(method: Method) =
        method.parameterCount == 2 &&
            method.parameterTypes[0].kotlin != Any::class &&
            method.parameterTypes[1].kotlin == OutboxFailureContext::class

    override fun create(
        bean: Any,
        method: Method,
    ): OutboxFallbackHandlerMethod = TypedFallbackHandlerMethod(bean, method)

    /**
     * The method is found on the bean rather than passed in, and supports is not checked on it.
     */
    fun createFromInterface(bean: OutboxTypedHandlerWithFallback<*>): TypedFallbackHandlerMethod {
        val method = ReflectionUtils.findMethod(bean, "handleFailure", 2)
        return TypedFallbackHandlerMethod(bean, method)
    }
}
