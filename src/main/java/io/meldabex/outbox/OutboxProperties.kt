/*
 * Bound from `outbox.*` properties. Two publishAfterSave flags decide whether a stored event also
 * reaches listeners, and the nullable processing flag wins whenever it is set.
 */
package io.meldabex.outbox

import org.springframework.boot.context.properties.ConfigurationProperties

/** Settings under the `outbox` prefix. */
@ConfigurationProperties("outbox")
class OutboxProperties {
    val processing = Processing()
    val multicaster = Multicaster()

    class Processing {
        /** When set, overrides [Multicaster.publishAfterSave]. */
        var publishAfterSave: Boolean? = null
    }

    class Multicaster {
        /** Whether a saved @OutboxEvent is also published to regular listeners. */
        var publishAfterSave: Boolean = true
    }
}
