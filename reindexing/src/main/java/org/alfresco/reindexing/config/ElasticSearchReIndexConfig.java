/*
 * Wires the search-engine components that the reindexing jobs share around one OpenSearchClient.
 * It builds a reader port, the encoded-field extractor, the reindexing request builder that feeds
 * the update operations, and a content modify port made from a content request builder and an
 * updater. Each bean receives its collaborators as method parameters, so Spring creates them in
 * dependency order. The extractor comes before the request builder, which comes before the update
 * operations. The content request builder and updater come before the modify port. The class-level
 * DependsOn puts the searchEngineAuthentication bean ahead of all of them.
 */
package org.alfresco.reindexing.config;

import org.alfresco.indexing.shared.ElasticsearchFieldsPostProcessor;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.indexing.shared.config.multilingual.MultilingualSupportSharedConfig;
import org.alfresco.indexing.shared.extractor.DefaultEncodedFieldsExtractor;
import org.alfresco.indexing.shared.extractor.EncodedFieldsExtractor;
import org.alfresco.indexing.shared.opensearch.ElasticsearchContentModifyPort;
import org.alfresco.indexing.shared.opensearch.ElasticsearchReadPort;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchContentModifier;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchReader;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchUpdater;
import org.alfresco.indexing.shared.opensearch.request.ContentRequestBuilder;
import org.alfresco.reindexing.opensearch.ElasticSearchUpdateOperations;
import org.alfresco.reindexing.opensearch.impl.ElasticSearchUpdateOperationsImpl;
import org.alfresco.reindexing.opensearch.request.ReindexingRequestBuilder;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;

/**
 * Configuration for shared components between reindexing jobs. The search engine's authentication
 * check runs first, so a refused mode stops startup before these beans ask for a client.
 */
@Configuration
@DependsOn("searchEngineAuthentication")
@Import(MultilingualSupportSharedConfig.class)
public class ElasticSearchReIndexConfig {

    @Bean
    public ElasticsearchReadPort opensearchReader(
            OpenSearchClient opensearchClient,
            ElasticsearchProperties elasticsearchProperties) {
        // Index reads go through the shared client and use the index settings from
        // ElasticsearchProperties.
        return new OpensearchReader(opensearchClient, elasticsearchProperties);
    }

    @Bean
    public EncodedFieldsExtractor encodedFieldsExtractor(
            ElasticsearchFieldsPostProcessor elasticsearchFieldsPostProcessor,
            PropertiesDeterminingStrategy propertiesDeterminingStrategy) {
        // Combines the fields post-processor with the properties strategy; the resulting extractor
        // is injected into the reindexing request builder below.
        return new DefaultEncodedFieldsExtractor(elasticsearchFieldsPostProcessor, propertiesDeterminingStrategy);
    }

    @Bean
    public ReindexingRequestBuilder reindexingRequestBuilder(ElasticsearchProperties elasticsearchProperties,
            EncodedFieldsExtractor encodedFieldsExtractor) {
        return new ReindexingRequestBuilder(elasticsearchProperties, encodedFieldsExtractor);
    }

    @Bean
    public ElasticSearchUpdateOperations elasticSearchUpdateOperations(OpenSearchClient opensearchClient,
            ElasticsearchProperties elasticsearchProperties, ReindexingRequestBuilder reindexingRequestBuilder) {
        // The request builder passed here is the singleton bean defined above, so update requests
        // use the same extractor and index properties as every other consumer.
        return new ElasticSearchUpdateOperationsImpl(opensearchClient, elasticsearchProperties, reindexingRequestBuilder);
    }

    @Bean
    public ContentRequestBuilder contentRequestBuilder(ElasticsearchProperties elasticsearchProperties) {
        return new ContentRequestBuilder(elasticsearchProperties);
    }

    @Bean
    public OpensearchUpdater opensearchUpdater(OpenSearchClient opensearchClient) {
        return new OpensearchUpdater(opensearchClient);
    }

    @Bean
    public ElasticsearchContentModifyPort elasticsearchContentModifyPort(ContentRequestBuilder contentRequestBuilder,
            OpensearchUpdater opensearchUpdater) {
        // Exposed through the port interface, so callers depend on ElasticsearchContentModifyPort
        // rather than on the OpenSearch adapter classes.
        return new OpensearchContentModifier(contentRequestBuilder, opensearchUpdater);
    }


}
