CREATE TABLE outbox_record (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    record_key VARCHAR(255) NOT NULL,
    payload_type VARCHAR(255) NOT NULL,
    payload TEXT NOT NULL,
    context TEXT NOT NULL,
    created_at TIMESTAMP NOT NULL
);
