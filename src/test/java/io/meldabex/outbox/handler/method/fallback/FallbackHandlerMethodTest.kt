/*
 * Exercises the two fallback method factories on four handler shapes: typed or untyped, each
 * written either as a plain onFailure method or through the fallback interface. It checks that
 * each factory supports only its own kind. It also checks that invoke forwards payload and context
 * unchanged and lets the handler's exception through, that a typed wrapper refuses a mismatched
 * payload before reaching the handler, and the format of a method's id.
 */
package io.meldabex.outbox.handler.method.fallback

import io.meldabex.outbox.handler.OutboxFailureContext
import io.meldabex.outbox.handler.OutboxHandlerWithFallback
import io.meldabex.outbox.handler.OutboxTypedHandlerWithFallback
import io.meldabex.outbox.handler.method.fallback.factory.GenericFallbackHandlerMethodFactory
import io.meldabex.outbox.handler.method.fallback.factory.TypedFallbackHandlerMethodFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.Instant

class FallbackHandlerMethodTest {
    data class Order(val id: String)

    /** Records each call and throws when the order id is "fail". */
    open class Recorder {
        /**
         * Shared by all four shapes, so one assertion can inspect any of them.
         */
        val calls = mutableListOf<Pair<Any, OutboxFailureContext>>()

        protected fun record(payload: Any, context: OutboxFailureContext) {
            calls += payload to context
            // Throwing after recording lets a test confirm both that the call happened and that
            // the exception surfaced.
            if (payload == Order("fail")) throw IllegalStateException("handler failed")
        }
    }

    class TypedMethodHandler : Recorder() {
        fun onFailure(order: Order, context: OutboxFailureContext) = record(order, context)
    }

    class TypedInterfaceHandler : Recorder(), OutboxTypedHandlerWithFallback<Order> {
        override fun handleFailure(payload: Order, context: OutboxFailureContext) = record(payload, context)
    }

    class GenericMethodHandler : Recorder() {
        fun onFailure(payload: Any, context: OutboxFailureContext) = record(payload, context)
    }

    class GenericInterfaceHandler : Recorder(), OutboxHandlerWithFallback {
        override fun handleFailure(payload: Any, context: OutboxFailureContext) = record(payload, context)
    }

    private val typed = TypedFallbackHandlerMethodFactory()
    private val generic = GenericFallbackHandlerMethodFactory()
    private val context =
        OutboxFailureContext("id-1", "key-1", Instant.EPOCH, 1, RuntimeException(), "h", false, false, emptyMap())

    /**
     * The plain-method handlers declare a single onFailure, so the first match is the right one.
     */
    private fun methodOf(bean: Any) = bean.javaClass.methods.first { it.name == "onFailure" }

    /**
     * Pairs each handler with its wrapper so calls can be checked on the matching Recorder; every
     * call builds fresh handlers with empty call lists.
     */
    private fun allFour(): List<Pair<Recorder, OutboxFallbackHandlerMethod>> {
        val typedMethod = TypedMethodHandler()
        val genericMethod = GenericMethodHandler()
        val typedInterface = TypedInterfaceHandler()
        val genericInterface = GenericInterfaceHandler()
        return listOf(
            typedMethod to typed.create(typedMethod, methodOf(typedMethod)),
            typedInterface to typed.createFromInterface(typedInterface),
            genericMethod to generic.create(genericMethod, methodOf(genericMethod)),
            genericInterface to generic.createFromInterface(genericInterface),
        )
    }

    @Test
    fun `exactly one factory supports each handler method`() {
        // Splits wrappers by runtime class; two must be typed, leaving the other two generic.
        val (typedMethods, genericMethods) = allFour().map { it.second }.partition { it is TypedFallbackHandlerMethod }
        assertEquals(2, typedMethods.size)
        // Each wrapped method must be accepted by the typed factory and rejected by the generic
        // one; the next line checks the reverse.
        typedMethods.forEach { assertEquals(true to false, typed.supports(it.method) to generic.supports(it.method)) }
        genericMethods.forEach { assertEquals(false to true, typed.supports(it.method) to generic.supports(it.method)) }
    }

    @Test
    fun `invoke reaches the handler with the payload and context and rethrows its own exception`() {
        for ((handler, method) in allFour()) {
            method.invoke(Order("1"), context)
            // Exactly one entry so far, because the failing call is made only after this check.
            assertEquals(listOf<Pair<Any, OutboxFailureContext>>(Order("1") to context), handler.calls)
            assertEquals("handler failed", assertThrows<IllegalStateException> { method.invoke(Order("fail"), context) }.message)
        }
    }

    @Test
    fun `typed method rejects another payload type`() {
        val handler = TypedInterfaceHandler()
        // A String is not an Order, so the typed wrapper throws IllegalArgumentException and the
        // handler never records a call.
        assertThrows<IllegalArgumentException> { typed.createFromInterface(handler).invoke("not an order", context) }
        assertEquals(emptyList<Any>(), handler.calls)
    }

    @Test
    fun `id names class, method and parameter types`() {
        val handler = TypedMethodHandler()
        // Expected form: the class's binary name, '#', the method name, then the parameter class
        // names separated by commas with no spaces, e.g.
        // ...$TypedMethodHandler#onFailure(...$Order,...OutboxFailureContext).
        assertEquals(
            "${TypedMethodHandler::class.java.name}#onFailure(${Order::class.java.name},${OutboxFailureContext::class.java.name})",
            typed.create(handler, methodOf(handler)).id,
        )
    }
}
