/*
 * Defines Spring beans for metrics: the reindexing metrics facade, bound to the context's
 * MeterRegistry with a configurable job retention limit, and a registry that writes meters to the
 * log, created only when its property is true.
 */
package org.alfresco.metrics;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingRegistryConfig;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsBeansConfig
{
    /**
     * Defaults to 50; zero or less disables eviction of old jobs' meters.
     */
    @Value("${alfresco.metrics.reindex.max-retained-jobs:50}")
    private int maxRetainedReindexJobs;

    @Bean
    @ConditionalOnProperty(name = "alfresco.metrics.logger.enabled", havingValue = "true")
    public LoggingMeterRegistry loggingMeterRegistry()
    {
        LoggingRegistryConfig config = new LoggingRegistryConfig()
        {
            @Override
            public String get(String key)
            {
                // Returning null for every key makes Micrometer use its defaults for all settings
                // not overridden here.
                return null;
            }

            @Override
            public Duration step()
            {
                // Log metrics every 30 seconds
                return Duration.ofSeconds(30);
            }

            @Override
            public boolean logInactive()
            {
                // Log even metrics with no activity (count=0, sum=0)
                return true;
            }
        };

        return new LoggingMeterRegistry(config, Clock.SYSTEM);
    }

    @Bean
    public ReindexingMetrics reindexingMetrics(MeterRegistry meterRegistry)
    {
        // Passes the configured retention limit, so the property rather than the class default
        // sets eviction behaviour.
        return new DefaultReindexingMetrics(meterRegistry, maxRetainedReindexJobs);
    }
}
