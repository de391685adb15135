/*
 * Minimal Spring Boot host used by the tests and as a runnable demo. OrderPlaced is an
 * @OutboxEvent keyed `order-<orderId>` with a customer context entry. OrderService publishes it
 * inside a transaction, and OrderListener prints each one it receives.
 */
package io.meldabex.outbox.example

import io.meldabex.outbox.annotation.OutboxContextEntry
import io.meldabex.outbox.annotation.OutboxEvent
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/** A host application on in-memory H2; `outbox-schema.sql` is applied by `application.properties`. */
@SpringBootApplication
class ExampleApplication

@OutboxEvent(key = "'order-' + orderId", context = [OutboxContextEntry(key = "customer", value = "customer")])
data class OrderPlaced(val orderId: String, val customer: String)

@Service
class OrderService(private val publisher: ApplicationEventPublisher) {
    /**
     * The surrounding transaction is what allows the outbox insert; publishing directly on the
     * context has none.
     */
    @Transactional
    fun placeOrder(order: OrderPlaced) = publisher.publishEvent(order)
}

@Component
class OrderListener {
    @EventListener
    fun on(order: OrderPlaced) = println("Listener got $order")
}

fun main(args: Array<String>) {
    val context = runApplication<ExampleApplication>(*args)
    val orders = context.getBean(OrderService::class.java)
    orders.placeOrder(OrderPlaced("1", "alice"))
    orders.placeOrder(OrderPlaced("2", "bob"))
    try {
        // This third order has no transaction, so it is refused with IllegalStateException and
        // never stored.
        context.publishEvent(OrderPlaced("3", "carol"))
    } catch (e: IllegalStateException) {
        println("Outside a transaction: ${e.message}")
    }
    // Prints the rows for orders 1 and 2 only.
    context.getBean(JdbcTemplate::class.java).queryForList("SELECT * FROM outbox_record").forEach(::println)
    context.close()
}
