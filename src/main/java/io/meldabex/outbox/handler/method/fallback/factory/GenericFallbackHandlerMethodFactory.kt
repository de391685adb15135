/*
 * Builds generic fallback methods in two ways: from a reflected method whose parameters are
 * exactly Any and OutboxFailureContext, or from a bean implementing OutboxHandlerWithFallback, by
 * finding its two-argument handleFailure method.
 */
package io.meldabex.outbox.handler.method.fallback.factory

import io.meldabex.outbox.handler.OutboxFailureContext
import io.meldabex.outbox.handler.OutboxHandlerWithFallback
import io.meldabex.outbox.handler.method.fallback.GenericFallbackHandlerMethod
import io.meldabex.outbox.handler.method.fallback.OutboxFallbackHandlerMethod
import io.meldabex.outbox.handler.method.internal.ReflectionUtils
import java.lang.reflect.Method

/**
 * Creates generic fallback handler methods.
 *
 * Recognizes methods that accept ([Any], [OutboxFailureContext])
 * or implement the [OutboxHandlerWithFallback] interface.
 */
class GenericFallbackHandlerMethodFactory : OutboxFallbackHandlerMethodFactory {
    /**
     * This is exact class equality, so a first parameter typed as a narrower class, such as
     * String, is rejected here.
     */
    override fun supports(method: Method) =
        method.parameterCount == 2 &&
            method.parameterTypes[0].kotlin == Any::class &&
            method.parameterTypes[1].kotlin == OutboxFailureContext::class

    override fun create(
        bean: Any,
        method: Method,
    ): OutboxFallbackHandlerMethod = GenericFallbackHandlerMethod(bean, method)

    /**
     * Unlike create, this path never calls supports, so the parameter types of the found method
     * are not checked.
     */
    fun createFromInterface(bean: OutboxHandlerWithFallback): GenericFallbackHandlerMethod {
        val method = ReflectionUtils.findMethod(bean, "handleFailure", 2)
        return GenericFallbackHandlerMethod(bean, method)
    }
}
