/*
 * Serializes an event payload and its string context map to JSON with Jackson. It then inserts
 * them as a single row, together with the payload's runtime class name, a fresh id and a
 * timestamp.
 */
package io.meldabex.outbox

import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.jdbc.core.JdbcTemplate
import java.sql.Timestamp
import java.time.Instant
import java.util.UUID

/**
 * Stores events in the `outbox_record` table (see `outbox-schema.sql`). The insert runs in the
 * caller's transaction, so the record is saved or rolled back with the caller's work.
 */
class Outbox(
    private val jdbcTemplate: JdbcTemplate,
    private val objectMapper: ObjectMapper,
) {
    /** Inserts one record holding [payload] as JSON under [key] with [context]. */
    fun schedule(
        payload: Any,
        key: String,
        context: Map<String, String>,
    ) {
        // Every call draws a new random UUID for id, so scheduling the same payload twice yields
        // two rows. payload_type is the runtime class name, and created_at is read from the JVM
        // clock.
        jdbcTemplate.update(
            "INSERT INTO outbox_record (id, record_key, payload_type, payload, context, created_at) VALUES (?, ?, ?, ?, ?, ?)",
            UUID.randomUUID().toString(),
            key,
            payload.javaClass.name,
            objectMapper.writeValueAsString(payload),
            objectMapper.writeValueAsString(context),
            Timestamp.from(Instant.now()),
        )
    }
}
