package org.alfresco.indexing.shared.mtls;

import org.springframework.web.reactive.function.client.WebClient;

/**
 * Strategy interface for customizing a {@link WebClient.Builder} before it builds a {@link WebClient}.
 * Implementations can add component-specific headers, timeouts, strategies, or other client options.
 */
@FunctionalInterface
public interface WebClientBuilderAdjuster {

    /**
     * Mutates the given builder in place; returns nothing, so the caller builds the client
     * afterwards.
     */
    void adjust(WebClient.Builder builder);
}
