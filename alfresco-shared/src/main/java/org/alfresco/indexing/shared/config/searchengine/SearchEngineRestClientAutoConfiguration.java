/*
 * Activates only when the OpenSearch RestClientBuilder and OpenSearchClient classes are on the
 * classpath, binds three property classes and imports four nested client configurations. It also
 * registers the authentication bean, whose constructor checks the mode at startup.
 */
package org.alfresco.indexing.shared.config.searchengine;

import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

@AutoConfiguration
@ConditionalOnClass({RestClientBuilder.class, OpenSearchClient.class})
@EnableConfigurationProperties({
        SearchEngineProperties.class,
        SearchEngineRestClientProperties.class,
        DeprecatedSearchEngineRestClientProperties.class
})
@Import({
        SearchEngineRestClientConfigurations.RestClientBuilderConfiguration.class,
        SearchEngineRestClientConfigurations.BasicOpenSearchClientConfiguration.class,
        SearchEngineRestClientConfigurations.RestClientConfiguration.class,
        SearchEngineRestClientConfigurations.RestClientSnifferConfiguration.class
})
public class SearchEngineRestClientAutoConfiguration {

    // The flag is true when at least one AwsIamCapability bean exists; with none, any AWS IAM
    // setting makes creation throw IllegalStateException and stops context startup.
    @Bean
    SearchEngineAuthentication searchEngineAuthentication(
            final SearchEngineProperties properties,
            final Environment environment,
            final ObjectProvider<SearchEngineAuthentication.AwsIamCapability> capabilities) {
        return new SearchEngineAuthentication(properties, environment, capabilities.stream().findAny().isPresent());
    }
}
