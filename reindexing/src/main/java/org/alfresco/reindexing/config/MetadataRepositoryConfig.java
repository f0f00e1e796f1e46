/*
 * Assembles the metadata repository as a stack of decorators around a database-specific
 * implementation chosen from DatabaseProperties. Calls enter through the caching layer, then the
 * optional retry proxy, then the transaction layer, and finally reach the JDBC-backed repository.
 * The same DatabaseProperties instance drives both the repository selection and the caching layer,
 * and ElasticsearchReindexProperties decides whether the retry layer is present.
 */
package org.alfresco.reindexing.config;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.MetadataRepositoryCachingDecorator;
import org.alfresco.database.connector.MetadataRepositoryTransactionDecorator;
import org.alfresco.database.connector.config.DatabaseConfig;
import org.alfresco.database.connector.config.DatabaseProperties;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.retry.LoggingRetryListener;
import org.alfresco.reindexing.retry.RetryProxyFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.backoff.ExponentialBackOff;

@Configuration
@Slf4j
public class MetadataRepositoryConfig {

    @Bean
    public DatabaseProperties databaseProperties() {
        return new DatabaseProperties();
    }

    @Bean
    public AlfrescoMetadataRepository metadataRepository(
            JdbcTemplate jdbcTemplate,
            TransactionTemplate transactionTemplate,
            DatabaseProperties databaseProperties,
            ElasticsearchReindexProperties elasticsearchReindexProperties,
            ExponentialBackOff exponentialBackOff,
            ReindexingMetrics reindexingMetrics) {
        // This is the innermost layer, and its concrete class depends on the database settings
        // held in DatabaseProperties.
        AlfrescoMetadataRepository dbSpecificRepo = DatabaseConfig.createDbSpecificRepo(jdbcTemplate, databaseProperties);
        AlfrescoMetadataRepository transactionRepo = new MetadataRepositoryTransactionDecorator(dbSpecificRepo, transactionTemplate);
        // Because retry sits outside the transaction layer, each retry attempt goes back through
        // the transaction decorator.
        AlfrescoMetadataRepository retryingRepo = applyRetryingWrapperIfEnabled(transactionRepo, elasticsearchReindexProperties, exponentialBackOff, reindexingMetrics);
        // Caching is outermost, so a cache hit returns without reaching the retry proxy, the
        // transaction template or the database.
        return new MetadataRepositoryCachingDecorator(retryingRepo, databaseProperties);
    }

    private static AlfrescoMetadataRepository applyRetryingWrapperIfEnabled(
            AlfrescoMetadataRepository metadataRepository,
            ElasticsearchReindexProperties elasticsearchReindexProperties,
            ExponentialBackOff exponentialBackOff,
            ReindexingMetrics reindexingMetrics) {

        // With retrying off, the transaction-wrapped repository is returned as is and a failure
        // surfaces on the first attempt. With retrying on, calls are retried on the shared
        // ExponentialBackOff schedule and each retry is reported to a LoggingRetryListener
        // together with the reindexing metrics.
        if (elasticsearchReindexProperties.isRetryingEnabled()) {
            return RetryProxyFactory.createRetryProxy(
                    metadataRepository,
                    AlfrescoMetadataRepository.class,
                    exponentialBackOff,
                    new LoggingRetryListener(null, reindexingMetrics)
            );
        } else {
            return metadataRepository;
        }
    }

}
