package org.alfresco.indexing.shared.mtls.config;

import org.alfresco.indexing.shared.mtls.WebClientBuilderAdjuster;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the adjuster applied to every outbound WebClient builder. No client certificate or
 * trust material is configured, so the adjuster keeps the builder's default TLS settings.
 */
@Configuration
public class MTLSConfig {

    /**
     * Callers call adjust unconditionally, so a no-op adjuster is returned rather than null.
     */
    @Bean
    public WebClientBuilderAdjuster webClientBuilderAdjuster() {
        // The builder is left as is: connections use the JVM's default trust store.
        return builder -> {
        };
    }
}
