package org.alfresco.content.mediatype;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from "alfresco.content.media-types.cache.*". The bean is named so that SpEL conditions can
 * refer to it as @acceptedContentMediaTypesCacheProperties.
 */
@Configuration("acceptedContentMediaTypesCacheProperties")
@ConfigurationProperties(prefix = "alfresco.content.media-types.cache")
@Getter
@Setter
@ToString
public class AcceptedContentMediaTypesCacheProperties {

    /**
     * Whether the cache is refreshed at startup.
     */
    private boolean enabled = false;
    /**
     * Full URLs of the transformer listings to query; each is called with a plain GET.
     */
    private List<String> baseUrls = List.of();
    /**
     * Retries per endpoint after the first failed call.
     */
    private int retryMaxAttempts = 3;

    /**
     * The configured URLs, trimmed, without blank or repeated entries; empty when none are set.
     */
    public List<String> getResolvedBaseUrls() {
        // A null list, set through the setter, is treated as empty.
        if (baseUrls == null) {
            return List.of();
        }
        // Trimming comes before the checks, so [" a", "a ", "", null] gives ["a"]. First
        // occurrences keep their order, and the returned list is unmodifiable.
        return baseUrls.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(url -> !url.isEmpty())
                .distinct()
                .toList();
    }
}
