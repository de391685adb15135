package io.meldabex.outbox.handler.method.fallback.factory

import io.meldabex.outbox.handler.method.fallback.OutboxFallbackHandlerMethod
import java.lang.reflect.Method

/**
 * Factory for creating [OutboxFallbackHandlerMethod] from various handler definitions.
 */
interface OutboxFallbackHandlerMethodFactory {
    /** Checks if this factory supports creating a fallback method from [method]. */
    fun supports(method: Method): Boolean

    /** Creates an [OutboxFallbackHandlerMethod] for [bean] and [method]. */
    fun create(
        bean: Any,
        method: Method,
    ): OutboxFallbackHandlerMethod
}
