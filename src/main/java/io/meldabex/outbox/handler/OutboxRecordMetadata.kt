package io.meldabex.outbox.handler

import java.time.Instant

/** The fields of an outbox record beside its payload. */
data class OutboxRecordMetadata(
    val key: String,
    val handlerId: String,
    val createdAt: Instant,
    val context: Map<String, String>,
    val failureCount: Int,
)
