package org.alfresco.indexing.shared.config.searchengine;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.opensearch.client.RestClientBuilder;

/**
 * Callback to customize a {@link RestClientBuilder}, {@link HttpAsyncClientBuilder} or
 * {@link RequestConfig.Builder}.
 */
@FunctionalInterface
public interface SearchEngineRestClientBuilderCustomizer {

	/**
	 * Customize a {@link RestClientBuilder}.
	 * @param builder the builder to customize
	 */
	void customize(RestClientBuilder builder);

	/**
	 * Customize a {@link HttpAsyncClientBuilder}.
	 * @param builder the builder to customize
	 */
	default void customize(HttpAsyncClientBuilder builder) {
	}

	/**
	 * Customize a {@link RequestConfig.Builder}.
	 * @param builder the builder to customize
	 */
	default void customize(RequestConfig.Builder builder) {
	}
}
