package org.alfresco.indexing.shared.config.searchengine;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the node sniffer, bound from "spring.elasticsearch.restclient.*". They apply only
 * when the sniffer library is on the classpath.
 */
@ConfigurationProperties(prefix = "spring.elasticsearch.restclient")
@Getter
public class SearchEngineRestClientProperties {

    /**
     * Final with no setter: binding fills the existing Sniffer through its setters.
     */
    private final Sniffer sniffer = new Sniffer();

    @Getter
    @Setter
    public static class Sniffer {
        /**
         * Time between two refreshes of the node list.
         */
        private Duration interval = Duration.ofMinutes(5);
        /**
         * Delay of the refresh that follows a failed request.
         */
        private Duration delayAfterFailure = Duration.ofMinutes(1);
    }
}
