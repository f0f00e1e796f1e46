package org.alfresco.indexing.shared.config.searchengine;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class SearchEngineRestClientAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(SearchEngineRestClientAutoConfiguration.class))
            .withPropertyValues("spring.elasticsearch.uris=http://127.0.0.1:9200");

    @Test
    void basicModeBuildsAWorkingClientAndAppliesCustomizers() {
        AtomicReference<RestClientBuilder> customized = new AtomicReference<>();
        // The method reference acts as the customizer's builder hook and stores the builder it is
        // handed.
        runner.withBean(SearchEngineRestClientBuilderCustomizer.class, () -> customized::set)
                .run(context -> {
                    assertThat(context.getBean(OpenSearchClient.class).cluster().health().status()).isNotNull();
                    // isSameAs shows that the customizer got the bean instance itself, not another
                    // builder.
                    assertThat(customized.get()).isSameAs(context.getBean(RestClientBuilder.class));
                });
    }
}
