/*
 * Routes Spring application events: a payload carried in a PayloadApplicationEvent whose class
 * bears OutboxEvent is written to the outbox inside the current transaction, and every other event
 * goes straight to the delegate multicaster. For outbox payloads, the key and context come from
 * SpEL expressions in the annotation, evaluated against the payload and cached by expression text
 * in a shared map. After saving, the event also reaches regular listeners when the effective
 * publishAfterSave setting is true. Every listener add or remove call is forwarded, so the
 * delegate alone holds listener state.
 */
package io.meldabex.outbox

import io.meldabex.outbox.annotation.OutboxEvent
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.ApplicationEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.PayloadApplicationEvent
import org.springframework.context.event.ApplicationEventMulticaster
import org.springframework.context.event.SimpleApplicationEventMulticaster
import org.springframework.core.ResolvableType
import org.springframework.expression.Expression
import org.springframework.expression.spel.standard.SpelExpressionParser
import org.springframework.expression.spel.support.StandardEvaluationContext
import org.springframework.transaction.support.TransactionSynchronizationManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Predicate

/**
 * Custom [ApplicationEventMulticaster] that handles events annotated with [OutboxEvent].
 *
 * This multicaster intercepts all application events and checks if they are annotated
 * with [OutboxEvent]. For such events, it schedules them for outbox processing instead
 * of (or in addition to) normal event publishing.
 *
 * Events without the [OutboxEvent] annotation are delegated to normal event publishing.
 *
 * The multicaster supports:
 * - SpEL expressions for dynamic key and context resolution
 * - Multicasting events to regular listeners after storing them in the outbox table
 *
 * Thread-safety: The [expressionCache] uses [ConcurrentHashMap] for thread-safe access.
 *
 * @see OutboxEvent the annotation that marks outbox-managed events
 */
internal class OutboxEventMulticaster(
    private val outboxProvider: ObjectProvider<Outbox>,
    private val outboxProperties: OutboxProperties,
    private val delegateEventMulticaster: SimpleApplicationEventMulticaster,
) : ApplicationEventMulticaster {
    companion object {
        private val log = LoggerFactory.getLogger(OutboxEventMulticaster::class.java)
        private val spelParser = SpelExpressionParser()
        /**
         * Keyed by the raw expression text, so identical expressions on different event types
         * share one parsed Expression; nothing in this class removes entries.
         */
        private val expressionCache: ConcurrentHashMap<String, Expression> = ConcurrentHashMap()
    }

    override fun multicastEvent(
        event: ApplicationEvent,
        eventType: ResolvableType?,
    ) {
        // Null means the event is not a payload event, or its payload class lacks the annotation.
        val eventPayload = extractEventPayload(event)

        if (eventPayload == null) {
            delegateEventMulticaster.multicastEvent(event, eventType)
            return
        }

        val (payload, annotation) = eventPayload
        val payloadType = payload::class.simpleName

        log.debug("Saving @OutboxEvent to outbox: $payloadType")
        // Saving runs before any listener dispatch, so a missing transaction, missing Outbox bean
        // or failing expression throws before listeners see the event.
        saveOutboxRecord(payload, annotation)

        // The processing-level setting wins when non-null: processing null with multicaster true
        // publishes, while processing false skips publishing whatever the multicaster value is.
        if (outboxProperties.processing.publishAfterSave
                ?: outboxProperties.multicaster.publishAfterSave
        ) {
            log.debug("Publishing @OutboxEvent to listeners: $payloadType")
            delegateEventMulticaster.multicastEvent(event, eventType)
        }
    }

    override fun multicastEvent(event: ApplicationEvent) {
        // The event type is taken from the runtime class of the event instance.
        multicastEvent(event, ResolvableType.forInstance(event))
    }

    private fun extractEventPayload(event: ApplicationEvent): Pair<Any, OutboxEvent>? {
        // Only payload events qualify, so an annotated ApplicationEvent subclass published
        // directly is not stored.
        if (event !is PayloadApplicationEvent<*>) return null

        val payload = event.payload
        val annotation =
            payload.javaClass.getAnnotation(OutboxEvent::class.java)
                ?: return null

        return payload to annotation
    }

    private fun saveOutboxRecord(
        payload: Any,
        annotation: OutboxEvent,
    ) {
        // Precondition: the outbox write must join the caller's transaction, so publishing outside
        // one fails fast with IllegalStateException.
        check(
            TransactionSynchronizationManager.isActualTransactionActive(),
        ) { "OutboxEvent requires an active transaction" }

        // An empty key expression yields a fresh random UUID, so each such event gets a distinct
        // key.
        val key = resolveEventKey(payload, annotation) ?: UUID.randomUUID().toString()
        // An empty context array becomes an empty map rather than null.
        val context = resolveContext(payload, annotation) ?: emptyMap()

        val outbox =
            outboxProvider.ifAvailable
                ?: error("No Outbox bean available to schedule @OutboxEvent")

        outbox.schedule(payload = payload, key = key, context = context)
    }

    private fun resolveEventKey(
        payload: Any,
        annotation: OutboxEvent,
    ): String? =
        if (annotation.key.isEmpty()) {
            null
        } else {
            resolveValue(payload, annotation.key)
        }

    private fun resolveContext(
        payload: Any,
        annotation: OutboxEvent,
    ): Map<String, String>? =
        if (annotation.context.isEmpty()) {
            null
        } else {
            // associate keeps the last value when two entries share a key.
            annotation.context
                .associate { entry ->
                    entry.key to resolveValue(payload, entry.value)
                }
        }

    private fun resolveValue(
        payload: Any,
        value: String,
    ): String =
        try {
            val expression =
                expressionCache.computeIfAbsent(value) { expr ->
                    spelParser.parseExpression(expr)
                }

            // The payload is the root object, so 'id', '#this.id' and '#root.id' all read the
            // payload's id.
            val context = StandardEvaluationContext(payload)
            val result = expression.getValue(context)

            requireNotNull(result) { "SpEL expression returned null: '$value'" }
            // Results are not converted: a Long id of 42 is rejected, so the expression must
            // produce a String itself.
            require(result is String) {
                "SpEL expression must return String, but got ${result::class.simpleName}: '$value'"
            }

            result
        } catch (e: Exception) {
            // Every failure, including the null and type checks above, reaches the caller as
            // IllegalArgumentException with the original as cause.
            throw IllegalArgumentException(
                "Failed to resolve value from SpEL: '$value'. " +
                    "Valid examples: 'id', '#this.id', '#root.id'",
                e,
            )
        }

    /**
     * Listener registration and removal are passed through unchanged to the delegate.
     */
    override fun addApplicationListener(listener: ApplicationListener<*>) = delegateEventMulticaster.addApplicationListener(listener)

    override fun addApplicationListenerBean(listenerBeanName: String) = delegateEventMulticaster.addApplicationListenerBean(listenerBeanName)

    override fun removeApplicationListener(listener: ApplicationListener<*>) = delegateEventMulticaster.removeApplicationListener(listener)

    override fun removeApplicationListenerBean(listenerBeanName: String) = delegateEventMulticaster.removeApplicationListenerBean(listenerBeanName)

    override fun removeApplicationListeners(predicate: Predicate<ApplicationListener<*>>) =
        delegateEventMulticaster
            .removeApplicationListeners(predicate)

    override fun removeApplicationListenerBeans(predicate: Predicate<String>) = delegateEventMulticaster.removeApplicationListenerBeans(predicate)

    override fun removeAllListeners() = delegateEventMulticaster.removeAllListeners()
}
