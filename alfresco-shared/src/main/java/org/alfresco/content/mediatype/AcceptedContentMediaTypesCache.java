/*
 * Keeps the set of source media types that remote transformer endpoints can convert to text/plain,
 * and answers whether a given type is supported. refresh queries each configured base URL in turn
 * through fetchFromEndpoint and unions the results. It then swaps a new immutable set into the
 * volatile field, so isSupported sees either the old set or the new one whole. Until a refresh
 * succeeds, or while the stored set is empty, every type counts as supported.
 */
package org.alfresco.content.mediatype;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.indexing.shared.mtls.WebClientBuilderAdjuster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.util.retry.Retry;

/**
 * Caches media types supported by underlying transformers
 */
public class AcceptedContentMediaTypesCache {

    private final Logger LOGGER = LoggerFactory.getLogger(AcceptedContentMediaTypesCache.class);
    private final AcceptedContentMediaTypesCacheProperties properties;
    /**
     * Null until the first refresh in which some endpoint succeeds; only ever replaced by
     * Set.copyOf, never mutated.
     */
    private volatile Set<String> sourceMediaTypes;
    WebClientBuilderAdjuster adjuster;

    public AcceptedContentMediaTypesCache(
            AcceptedContentMediaTypesCacheProperties properties,
            WebClientBuilderAdjuster adjuster) {
        this.properties = properties;
        this.adjuster = adjuster;
    }

    public void refresh() {
        final List<String> urls = properties.getResolvedBaseUrls();

        if (urls.isEmpty()) {
            return;
        }

        final Set<String> aggregated = new HashSet<>();
        int successCount = 0;

        for (final String url : urls) {
            try {
                final Set<String> result = fetchFromEndpoint(url);
                aggregated.addAll(result);
                successCount++;
            } catch (final Exception ex) {
                LOGGER.warn("Failed to fetch media types from {}: {}", url, ex.getMessage());
            }
        }

        // Every endpoint answered, so the new union replaces the cache outright and types no
        // longer offered drop out.
        if (successCount == urls.size()) {
            sourceMediaTypes = Set.copyOf(aggregated);
            LOGGER.info("Refreshed media-type cache from {} endpoint(s), accepted type count: {}",
                    urls.size(), aggregated.size());
        } else if (successCount > 0) {
            // Some endpoints failed, so the fresh results are merged with the previous cache to
            // keep the failed endpoints' types, e.g. previous {a, b}, one endpoint returns {c},
            // the other fails, giving {a, b, c}.
            if (sourceMediaTypes != null) {
                aggregated.addAll(sourceMediaTypes);
            }
            sourceMediaTypes = Set.copyOf(aggregated);
            LOGGER.warn("Partial refresh ({}/{} endpoints succeeded). " +
                            "Merged with previous cache, accepted type count: {}",
                    successCount, urls.size(), aggregated.size());
        } else {
            // No endpoint answered, so the cache is left as it was, possibly still null.
            LOGGER.error("All {} endpoint(s) failed during media-type cache refresh. " +
                            "Keeping previous cache.",
                    urls.size());
        }
    }

    @SuppressWarnings("unchecked")
    private Set<String> fetchFromEndpoint(final String url) {
        // A new builder is made per call and adjusted before use.
        final WebClient.Builder webClientBuilder = WebClient.builder();
        adjuster.adjust(webClientBuilder);

        // Unlimited in-memory buffering lets large responses decode. Errors are retried with
        // backoff from 100 ms up to the configured attempt count, then surface from block, where
        // refresh catches them. Only pairs whose target is text/plain add their source type.
        return webClientBuilder
                .baseUrl(url)
                .codecs(configurer -> configurer
                        .defaultCodecs()
                        .maxInMemorySize(-1))
                .build()
                .get()
                .retrieve()
                .bodyToMono(Map.class)
                .doOnError(ex -> LOGGER.error("Can't retrieve content media types from {}: {}",
                        url, ex.getMessage()))
                .retryWhen(Retry.backoff(properties.getRetryMaxAttempts(), Duration.ofMillis(100)))
                .flatMapIterable(t -> (List<Map<String, Object>>) t.get("transformers"))
                .flatMapIterable(t -> (List<Map<String, String>>) t.get("supportedSourceAndTargetList"))
                .filter(t -> "text/plain".equals(t.get("targetMediaType")))
                .map(t -> t.get("sourceMediaType"))
                .collect(Collectors.toSet())
                .block();
    }

    /**
     * Returns true for any input while the cache is null or empty, including when every endpoint
     * reported no types.
     */
    public boolean isSupported(String mimetype) {
        if (sourceMediaTypes == null || sourceMediaTypes.isEmpty()) {
            /* default behavior: accept every media type while nothing is cached */
            return true;
        } else {
            return sourceMediaTypes.contains(mimetype);
        }
    }
}
