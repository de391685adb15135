package io.meldabex.outbox.handler.invoker

import io.meldabex.outbox.handler.method.fallback.OutboxFallbackHandlerMethod
import io.meldabex.outbox.retry.OutboxRetryPolicy

/** Resolved fallback handler and optional override retry policy. */
data class FallbackInvocationTarget(
    val fallback: OutboxFallbackHandlerMethod,
    val explicitRetryPolicy: OutboxRetryPolicy?,
)
