/*
 * Builds the search engine client chain: properties and customizers go into a RestClientBuilder,
 * the builder into a RestClient, and the RestClient into the OpenSearch client and, when the
 * library is present, a node sniffer. Each step takes the previous bean from the context by type,
 * so a bean the application supplies at one step is used by the later steps. Connection settings
 * come from either the current or the deprecated properties as one set, never mixed.
 */
package org.alfresco.indexing.shared.config.searchengine;

import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.alfresco.indexing.shared.utils.OpenSearchJsonMapperFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.util.Timeout;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.sniff.Sniffer;
import org.opensearch.client.sniff.SnifferBuilder;
import org.opensearch.client.transport.rest_client.RestClientTransport;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * The client beans imported by SearchEngineRestClientAutoConfiguration. Each backs off when the
 * application defines its own bean of the same type.
 */
final class SearchEngineRestClientConfigurations {

    /**
     * Only a holder for the nested configuration classes; it is never instantiated.
     */
    private SearchEngineRestClientConfigurations() {
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnMissingBean(RestClientBuilder.class)
    static class RestClientBuilderConfiguration {

        /**
         * Depends on the authentication check, so a refused mode stops startup before any client
         * is built. Customizers run last, in their declared order.
         */
        @Bean
        @DependsOn("searchEngineAuthentication")
        RestClientBuilder searchEngineRestClientBuilder(
                final SearchEngineProperties properties,
                final DeprecatedSearchEngineRestClientProperties deprecatedProperties,
                final ObjectProvider<SearchEngineRestClientBuilderCustomizer> customizers) {
            // The flag picks the whole set: if any deprecated property is set, the URIs,
            // credentials and both timeouts all come from the deprecated properties.
            final boolean deprecated = deprecatedProperties.isCustomized();
            final List<String> uris = deprecated ? deprecatedProperties.getUris() : properties.getUris();
            final String username = deprecated ? deprecatedProperties.getUsername() : properties.getUsername();
            final String password = deprecated ? deprecatedProperties.getPassword() : properties.getPassword();
            final Duration connectionTimeout = deprecated
                    ? deprecatedProperties.getConnectionTimeout() : properties.getConnectionTimeout();
            // The deprecated read timeout takes the place of the newer socket timeout.
            final Duration socketTimeout = deprecated
                    ? deprecatedProperties.getReadTimeout() : properties.getSocketTimeout();

            final HttpHost[] hosts = uris.stream()
                    .map(uri -> HttpHost.create(URI.create(uri.trim())))
                    .toArray(HttpHost[]::new);
            final RestClientBuilder builder = RestClient.builder(hosts);
            // Like the request callback below, this runs when the builder builds the client, not
            // here. A builder customizer that sets its own callback of the same kind replaces this
            // one, which drops the credentials and these customizer calls.
            builder.setHttpClientConfigCallback(httpClientBuilder -> {
                // Without a username no credentials are set, so a password on its own is ignored.
                if (username != null) {
                    final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    // AuthScope(null, -1) matches any host and port, so the same credentials go to
                    // every node. A null password becomes an empty one, so a username alone still
                    // sends basic credentials.
                    credentialsProvider.setCredentials(new AuthScope(null, -1),
                            new UsernamePasswordCredentials(username,
                                    password == null ? new char[0] : password.toCharArray()));
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
                // Customizers get the HTTP client builder after the credentials are set, so they
                // can replace them.
                customizers.orderedStream().forEach(customizer -> customizer.customize(httpClientBuilder));
                return httpClientBuilder;
            });
            builder.setRequestConfigCallback(requestConfigBuilder -> {
                // With the defaults, a connection attempt gives up after 1 second and a wait for a
                // response gives up after 30 seconds.
                requestConfigBuilder.setConnectTimeout(Timeout.of(connectionTimeout));
                requestConfigBuilder.setResponseTimeout(Timeout.of(socketTimeout));
                customizers.orderedStream().forEach(customizer -> customizer.customize(requestConfigBuilder));
                return requestConfigBuilder;
            });
            // These calls happen now, while the bean is created, before either callback above has
            // run.
            customizers.orderedStream().forEach(customizer -> customizer.customize(builder));
            return builder;
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnMissingBean(RestClient.class)
    static class RestClientConfiguration {

        /**
         * Closed with the context.
         */
        @Bean
        RestClient searchEngineRestClient(final RestClientBuilder builder) {
            // Building runs both callbacks above, so credentials, timeouts and the customizer
            // hooks take effect here. A builder the application supplies brings only its own
            // callbacks.
            return builder.build();
        }
    }

    /**
     * The OpenSearch client for the "basic" mode: credentials, if any, come from the properties.
     * Documents are read and written with the shared JSON mapper, so dates keep one format.
     */
    @Configuration(proxyBeanMethods = false)
    @Conditional(SearchEngineAuthentication.BasicCondition.class)
    @ConditionalOnMissingBean(OpenSearchClient.class)
    static class BasicOpenSearchClientConfiguration {

        @Bean
        OpenSearchClient openSearchClient(final RestClient restClient) {
            return new OpenSearchClient(
                    new RestClientTransport(restClient, OpenSearchJsonMapperFactory.createJsonpMapper()));
        }
    }

    /**
     * Keeps the client's node list up to date; active only when the sniffer library is present.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(Sniffer.class)
    @ConditionalOnMissingBean(Sniffer.class)
    static class RestClientSnifferConfiguration {

        @Bean
        Sniffer searchEngineSniffer(final RestClient restClient, final SearchEngineRestClientProperties properties) {
            final SnifferBuilder builder = Sniffer.builder(restClient);
            // Math.toIntExact throws ArithmeticException when a duration exceeds Integer.MAX_VALUE
            // milliseconds, about 24.8 days, and that stops startup. The defaults give 300000 and
            // 60000.
            builder.setSniffIntervalMillis(
                    Math.toIntExact(properties.getSniffer().getInterval().toMillis()));
            builder.setSniffAfterFailureDelayMillis(
                    Math.toIntExact(properties.getSniffer().getDelayAfterFailure().toMillis()));
            return builder.build();
        }
    }
}
