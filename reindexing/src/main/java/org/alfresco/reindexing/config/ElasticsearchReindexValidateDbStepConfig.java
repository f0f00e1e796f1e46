/*
 * Builds a chunk-oriented step that reads Alfresco nodes page by page from the metadata repository
 * and turns each node into a RepositoryDescriptor through the validation processor. The writer
 * then receives the results one chunk at a time. Beans supply the reader, the processor and the
 * retry backoff. The chunk size, page size and backoff timings all come from the
 * ElasticsearchReindexProperties that the subclass passes to the constructor.
 */
package org.alfresco.reindexing.config;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.beans.RepositoryDescriptor;
import org.alfresco.reindexing.config.utils.StepConfigurer;
import org.alfresco.reindexing.processors.AlfrescoNodeToDescriptorProcessor;
import org.alfresco.reindexing.readers.AlfrescoPagingItemReaderBuilder;
import org.alfresco.reindexing.writers.RepositoryDescriptorItemWriter;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.builder.ChunkOrientedStepBuilder;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemReader;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Provides the step configuration for validating the database schema.
 */
public abstract class ElasticsearchReindexValidateDbStepConfig
{
    protected final ElasticsearchReindexProperties reindexingProperties;

    public ElasticsearchReindexValidateDbStepConfig(ElasticsearchReindexProperties reindexingProperties)
    {
        this.reindexingProperties = reindexingProperties;
    }

    @Bean("validateDbSchemaStep")
    public Step validateDbSchemaStep(JobRepository jobRepository,
                                     ItemReader<AlfrescoNode> databaseSchemaReader,
                                     RepositoryDescriptorItemWriter itemWriter,
                                     ItemProcessor<AlfrescoNode, RepositoryDescriptor> validationProcessor,
                                     ExponentialBackOff exponentialBackOff,
                                     ThreadPoolTaskExecutor reindexTaskExecutor,
                                     ReindexingMetrics reindexingMetrics)
    {
        String stepName = "validateDbSchemaStep";
        // The chunk size is batchSize. With batchSize 100, each transaction reads and processes up
        // to 100 nodes, then passes the writer a list of up to 100 descriptors.
        var stepBuilder = new ChunkOrientedStepBuilder<AlfrescoNode, RepositoryDescriptor>(stepName, jobRepository, reindexingProperties.getBatchSize())
                .reader(databaseSchemaReader)
                .processor(validationProcessor)
                .writer(itemWriter);

        // StepConfigurer changes the builder in place to add retry and multithreading. It has to
        // run before build(), or the built step will not have those settings.
        StepConfigurer.withRetryingAndMultithreadSettings(stepBuilder, stepName, reindexingProperties, exponentialBackOff, reindexTaskExecutor, reindexingMetrics);
        return stepBuilder.build();
    }

    @Bean
    public ItemProcessor<AlfrescoNode, RepositoryDescriptor> validationProcessor(
            PrefixNamespaceConfig prefixNamespaceConfig,
            PropertiesDeterminingStrategy propertiesDeterminingStrategy)
    {
        return new AlfrescoNodeToDescriptorProcessor(prefixNamespaceConfig, propertiesDeterminingStrategy);
    }

    @Bean
    public ExponentialBackOff exponentialBackOff()
    {
        ExponentialBackOff exponentialBackOff = new ExponentialBackOff();
        // With an initial delay of 1000, a multiplier of 2 and a maximum of 5000, the waits run
        // 1000, 2000, 4000, 5000, 5000 ms. Once the cap is reached, the interval stays there.
        exponentialBackOff.setInitialInterval(reindexingProperties.getRetryingInitialDelay());
        exponentialBackOff.setMultiplier(reindexingProperties.getRetryingDelayIntervalMultiplier());
        exponentialBackOff.setMaxInterval(reindexingProperties.getRetryingMaxDelay());
        // retryingMaxCount is an Integer, so calling intValue on it throws NullPointerException if
        // the property is left unset. It must be configured even when retrying is turned off.
        exponentialBackOff.setMaxAttempts(reindexingProperties.getRetryingMaxCount().intValue());
        return exponentialBackOff;
    }

    @Bean(name = "databaseSchemaReader")
    public ItemStreamReader<AlfrescoNode> databaseSchemaReader(AlfrescoMetadataRepository metadataRepository)
    {
        // The page size sets how many rows each query fetches and does not depend on batchSize.
        // With pageSize 500 and batchSize 100, one query feeds five chunks.
        return AlfrescoPagingItemReaderBuilder.forSchema()
                .name("databaseSchemaReader")
                .metadataRepository(metadataRepository)
                .pageSize(reindexingProperties.getPageSize())
                .build();
    }
}
