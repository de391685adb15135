/*
 * Spring Boot auto-configuration that builds the Outbox from the JdbcTemplate and ObjectMapper
 * beans. It also replaces the context's event multicaster with an OutboxEventMulticaster, which
 * wraps a plain SimpleApplicationEventMulticaster. Ordering it after the JDBC and Jackson
 * auto-configurations lets those two beans be defined first.
 */
package io.meldabex.outbox

import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.beans.factory.BeanFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.event.ApplicationEventMulticaster
import org.springframework.context.event.SimpleApplicationEventMulticaster
import org.springframework.context.support.AbstractApplicationContext
import org.springframework.jdbc.core.JdbcTemplate

/** Registers the [Outbox] and the [OutboxEventMulticaster] as the context's event multicaster. */
@AutoConfiguration(after = [JdbcTemplateAutoConfiguration::class, JacksonAutoConfiguration::class])
@EnableConfigurationProperties(OutboxProperties::class)
class OutboxAutoConfiguration {
    /**
     * Expects one JdbcTemplate and one ObjectMapper bean; the JdbcTemplate's DataSource decides
     * which database holds outbox_record.
     */
    @Bean
    fun outbox(
        jdbcTemplate: JdbcTemplate,
        objectMapper: ObjectMapper,
    ) = Outbox(jdbcTemplate, objectMapper)

    /**
     * The bean name is the one the context looks up for its multicaster, so this bean takes over
     * dispatch. The Outbox arrives through an ObjectProvider, which resolves it only when asked.
     */
    @Bean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME)
    fun outboxEventMulticaster(
        outboxProvider: ObjectProvider<Outbox>,
        outboxProperties: OutboxProperties,
        beanFactory: BeanFactory,
    ): ApplicationEventMulticaster =
        OutboxEventMulticaster(outboxProvider, outboxProperties, SimpleApplicationEventMulticaster(beanFactory))
}
