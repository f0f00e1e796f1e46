package org.alfresco.indexing.shared.config.searchengine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connection settings of the search engine client, bound from "spring.elasticsearch.*".
 */
@ConfigurationProperties(prefix = "spring.elasticsearch")
@Getter
@Setter
public class SearchEngineProperties {

    private static final Set<String> AUTH_MODES = Set.of("basic", "aws-iam");

    /**
     * Search engine node URLs, e.g. http://127.0.0.1:9200.
     */
    private List<String> uris = new ArrayList<>(List.of("http://localhost:9200"));
    /**
     * Username for basic authentication; none is sent when unset.
     */
    private String username;
    private String password;
    private Duration connectionTimeout = Duration.ofSeconds(1);
    private Duration socketTimeout = Duration.ofSeconds(30);
    /**
     * "basic" or "aws-iam"; stored normalised.
     */
    private String authMode = "basic";

    /**
     * Binding goes through this setter, so " AWS-IAM " is stored as "aws-iam" and an unknown mode
     * fails binding.
     */
    public void setAuthMode(String authMode) {
        this.authMode = normalizeAuthMode(authMode);
    }

    /**
     * Trims and lower-cases the mode; a null or blank mode means "basic". Any value other than
     * "basic" or "aws-iam" is rejected.
     */
    public static String normalizeAuthMode(String authMode) {
        if (authMode == null || authMode.isBlank()) {
            return "basic";
        }
        // Locale.ROOT keeps the result independent of the default locale. Under a Turkish locale
        // "BASIC" would otherwise lower-case with a dotless i.
        final String mode = authMode.trim().toLowerCase(Locale.ROOT);
        if (!AUTH_MODES.contains(mode)) {
            // The message quotes the value as given, before trimming.
            throw new IllegalArgumentException(
                    "Unsupported spring.elasticsearch.auth-mode '" + authMode + "', expected basic or aws-iam");
        }
        return mode;
    }
}
