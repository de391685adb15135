/*
 * Boots the example application and checks end to end what happens to published events. Annotated
 * events are stored as JSON rows only inside a committed transaction, plain events go straight to
 * listeners, and key expressions must yield Strings. @RecordApplicationEvents captures what
 * listeners would receive, and each test starts from an emptied outbox table. A nested class
 * restarts the context with both publish-after-save properties set, to show which one wins.
 */
package io.meldabex.outbox

import io.meldabex.outbox.annotation.OutboxEvent
import io.meldabex.outbox.example.ExampleApplication
import io.meldabex.outbox.example.OrderPlaced
import io.meldabex.outbox.example.OrderService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ApplicationEventPublisher
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.context.TestPropertySource
import org.springframework.test.context.event.ApplicationEvents
import org.springframework.test.context.event.RecordApplicationEvents
import org.springframework.transaction.support.TransactionTemplate
import java.util.UUID

@SpringBootTest(classes = [ExampleApplication::class])
@RecordApplicationEvents
class OutboxEventMulticasterTest {
    /**
     * With no key expression, the stored key must parse as a UUID.
     */
    @OutboxEvent
    data class Unkeyed(val id: String)

    /**
     * The key expression `id` evaluates to an Int, which storing refuses.
     */
    @OutboxEvent(key = "id")
    data class NumberKeyed(val id: Int)

    @Autowired lateinit var orders: OrderService

    @Autowired lateinit var publisher: ApplicationEventPublisher

    @Autowired lateinit var transaction: TransactionTemplate

    @Autowired lateinit var jdbc: JdbcTemplate

    @Autowired lateinit var events: ApplicationEvents

    private val order = OrderPlaced("7", "dave")

    @BeforeEach
    fun clear() {
        // Committed rows survive between tests, so the table is wiped before each one.
        jdbc.update("DELETE FROM outbox_record")
    }

    /**
     * Each inner list follows the SELECT order: key, type name, payload JSON, context JSON.
     */
    private fun rows() = jdbc.queryForList("SELECT record_key, payload_type, payload, context FROM outbox_record").map { it.values.toList() }

    private fun received(type: Class<*>) = events.stream(type).toList()

    @Test
    fun `an event published in a transaction is stored and reaches the listener`() {
        orders.placeOrder(order)
        // `'order-' + orderId` with orderId "7" gives order-7; the context holds only the customer
        // entry, so it is {"customer":"dave"}.
        assertEquals(
            listOf(listOf("order-7", OrderPlaced::class.java.name, """{"orderId":"7","customer":"dave"}""", """{"customer":"dave"}""")),
            rows(),
        )
        assertEquals(listOf(order), received(OrderPlaced::class.java))
    }

    @Test
    fun `nothing is stored when the transaction rolls back or is missing`() {
        transaction.execute {
            publisher.publishEvent(order)
            // Marks the transaction for rollback, so the template rolls it back after the
            // callback, undoing the insert.
            it.setRollbackOnly()
        }
        assertEquals(emptyList<Any>(), rows())
        // Forgets events recorded so far, so the checks below concern only the publish made
        // outside a transaction.
        events.clear()

        // With no active transaction, the publish itself throws, and neither a row nor a listener
        // delivery follows.
        assertThrows<IllegalStateException> { publisher.publishEvent(order) }
        assertEquals(emptyList<Any>(), rows())
        assertEquals(emptyList<Any>(), received(OrderPlaced::class.java))
    }

    @Test
    fun `an event without the annotation reaches the listener and is not stored`() {
        publisher.publishEvent("plain")
        assertEquals(listOf("plain"), received(String::class.java))
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun `an empty key gives a UUID and a key that is not a String is refused`() {
        transaction.execute { publisher.publishEvent(Unkeyed("a")) }
        UUID.fromString(rows().single().first() as String)

        // The exception escapes the transaction template and rolls that transaction back, so only
        // the Unkeyed row remains.
        assertThrows<IllegalArgumentException> { transaction.execute { publisher.publishEvent(NumberKeyed(1)) } }
        assertEquals(1, rows().size)
    }

    /**
     * The processing flag (false) overrides the multicaster flag (true), so the event is saved but
     * not delivered to listeners.
     */
    @Nested
    @TestPropertySource(properties = ["outbox.processing.publish-after-save=false", "outbox.multicaster.publish-after-save=true"])
    inner class ProcessingSettingOverridesMulticaster {
        @Autowired lateinit var nestedOrders: OrderService

        @Autowired lateinit var nestedJdbc: JdbcTemplate

        @Autowired lateinit var nestedEvents: ApplicationEvents

        @Test
        fun `the stored event is not published`() {
            nestedOrders.placeOrder(order)
            assertEquals(1, nestedJdbc.queryForList("SELECT id FROM outbox_record").size)
            assertEquals(emptyList<Any>(), nestedEvents.stream(OrderPlaced::class.java).toList())
        }
    }
}
