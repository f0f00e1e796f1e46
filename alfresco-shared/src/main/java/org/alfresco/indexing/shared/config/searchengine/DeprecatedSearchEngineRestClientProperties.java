/*
 * Holds the older connection settings and records, through the customized flag, whether binding
 * set any of them. Each setter raises the flag, so setting even one value, even to its default,
 * makes the client builder take every value from this class. Values left unset then keep the
 * defaults below rather than falling back to the "spring.elasticsearch.*" settings.
 */
package org.alfresco.indexing.shared.config.searchengine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Former connection settings under "spring.elasticsearch.rest.*". When any of them is set they
 * are used instead of the "spring.elasticsearch.*" ones.
 */
@ConfigurationProperties(prefix = "spring.elasticsearch.rest")
@Getter
public class DeprecatedSearchEngineRestClientProperties {

    private List<String> uris = new ArrayList<>(List.of("http://localhost:9200"));
    private String username;
    private String password;
    private Duration connectionTimeout = Duration.ofSeconds(1);
    private Duration readTimeout = Duration.ofSeconds(30);
    /**
     * This flag has no setter; only the setters of the other settings raise it.
     */
    private boolean customized = false;

    public void setUris(List<String> uris) {
        this.customized = true;
        this.uris = uris;
    }

    public void setUsername(String username) {
        this.customized = true;
        this.username = username;
    }

    public void setPassword(String password) {
        this.customized = true;
        this.password = password;
    }

    public void setConnectionTimeout(Duration connectionTimeout) {
        this.customized = true;
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(Duration readTimeout) {
        this.customized = true;
        this.readTimeout = readTimeout;
    }
}
