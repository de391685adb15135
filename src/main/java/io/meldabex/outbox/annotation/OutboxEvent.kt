package io.meldabex.outbox.annotation

/**
 * Marks an event class whose published instances are stored in the outbox table inside the
 * publisher's transaction.
 *
 * @property key SpEL expression evaluated against the event for the record key; empty gives a
 * random UUID.
 * @property context entries whose SpEL values are evaluated against the event.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class OutboxEvent(
    val key: String = "",
    val context: Array<OutboxContextEntry> = [],
)

/** One context entry of an [OutboxEvent]; [value] is a SpEL expression. */
@Retention(AnnotationRetention.RUNTIME)
annotation class OutboxContextEntry(
    val key: String,
    val value: String,
)
