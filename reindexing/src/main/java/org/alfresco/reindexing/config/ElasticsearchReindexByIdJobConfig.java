/*
 * Defines the Spring Batch job that reindexes nodes whose IDs fall in a configured range. The job
 * runs validateDbSchemaStep first, then a chunk-oriented step that pages AlfrescoNode rows from
 * the metadata repository, turns each into EventAttributes and hands them to the writer. The ID
 * bounds, page size and batch size all come from the reindexingProperties shared with the parent
 * class. The bounds are checked when the reader bean is created, so bad values surface as an
 * IllegalArgumentException at that point rather than mid-run.
 */
package org.alfresco.reindexing.config;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.partitioning.condition.IsWorkerOrSingleNode;
import org.alfresco.reindexing.config.utils.StepConfigurer;
import org.alfresco.reindexing.listeners.FilterCountingListener;
import org.alfresco.reindexing.listeners.JobExitStatusAggregatorListener;
import org.alfresco.reindexing.listeners.JobLifecycleListener;
import org.alfresco.reindexing.listeners.ReadCountingListener;
import org.alfresco.reindexing.listeners.ReindexMetricsStepListener;
import org.alfresco.reindexing.listeners.StepLifecycleListener;
import org.alfresco.reindexing.listeners.WriteMetricsFlushListener;
import org.alfresco.reindexing.readers.AlfrescoPagingItemReaderBuilder;
import org.alfresco.reindexing.readers.PageReadFailureListener;
import org.alfresco.repo.event.EventAttributes;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.parameters.RunIdIncrementer;
import org.springframework.batch.core.listener.SkipListener;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.builder.ChunkOrientedStepBuilder;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemReader;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Registered only when the IsWorkerOrSingleNode condition holds, so none of these beans exist on
 * nodes that condition excludes.
 */
@Configuration
@EnableConfigurationProperties(ElasticsearchProperties.class)
@IsWorkerOrSingleNode
@Slf4j
public class ElasticsearchReindexByIdJobConfig extends ElasticsearchReindexValidateDbStepConfig {

    /**
     * Serves both as the name given to JobBuilder and as the value validateIdBounds compares with
     * the configured job name to decide whether to check bounds.
     */
    public static final String JOB_NAME = "reindexByIds";

    /**
     * Hands the properties to the parent, which exposes them as the reindexingProperties field
     * read by every bean method here.
     */
    public ElasticsearchReindexByIdJobConfig(ElasticsearchReindexProperties reindexingProperties) {
        super(reindexingProperties);
    }

    @Bean
    public Job reindexByIdsJob(JobRepository jobRepository,
                               JobExitStatusAggregatorListener jobExitStatusAggregatorListener,
                               JobLifecycleListener jobLifecycleListener,
                               Step validateDbSchemaStep,
                               Step reindexByIdsStep) {
        // RunIdIncrementer adds a fresh run.id on each launch so the job can be started again with
        // otherwise identical parameters; reindexByIdsStep is reached only after
        // validateDbSchemaStep completes.
        return new JobBuilder(JOB_NAME, jobRepository)
                .incrementer(new RunIdIncrementer())
                .listener(jobExitStatusAggregatorListener)
                .listener(jobLifecycleListener)
                .flow(validateDbSchemaStep)
                .next(reindexByIdsStep)
                .end()
                .build();
    }

    @Bean
    public Step reindexByIdsStep(JobRepository jobRepository,
                                 ItemReader<AlfrescoNode> reindexByIdItemReader,
                                 ItemProcessor<AlfrescoNode, EventAttributes> processors,
                                 ItemWriter writer,
                                 ThreadPoolTaskExecutor reindexTaskExecutor,
                                 ExponentialBackOff exponentialBackOff,
                                 StepLifecycleListener stepLifecycleListener,
                                 ReindexMetricsStepListener reindexMetricsStepListener,
                                 ReadCountingListener readCountingListener,
                                 FilterCountingListener filterCountingListener,
                                 WriteMetricsFlushListener writeMetricsFlushListener,
                                 ReindexingMetrics reindexingMetrics,
                                 ObjectProvider<SkipListener<?, ?>> skipListenerProvider) {
        String stepName = "reindexByIdsStep";
        // Chunk size is batchSize, so nodes are read and processed one by one and written in
        // groups of that size, e.g. batchSize 500 over 1200 nodes gives chunks of 500, 500 and
        // 200.
        ChunkOrientedStepBuilder<AlfrescoNode, EventAttributes> stepBuilder = new ChunkOrientedStepBuilder<
                AlfrescoNode, EventAttributes>(stepName, jobRepository, reindexingProperties.getBatchSize())
                .listener(stepLifecycleListener)
                .listener(reindexMetricsStepListener)
                .listener(readCountingListener)
                .listener(filterCountingListener)
                .listener(writeMetricsFlushListener)
                .reader(reindexByIdItemReader)
                .processor(processors)
                .writer(writer);

        // Adds retry with exponential backoff, skip handling and the task executor to this same
        // builder; it has to run before build() below or the built step would lack those settings.
        StepConfigurer.withRetrySkipAndMultithreadSettings(stepBuilder,
                stepName,
                reindexingProperties,
                exponentialBackOff,
                reindexTaskExecutor,
                reindexingMetrics,
                skipListenerProvider);

        return stepBuilder.build();
    }

    /**
     * Built on every node where this configuration is active, even when another job is launched,
     * which is why validateIdBounds returns early for other job names.
     */
    @Bean(name = "reindexByIdItemReader")
    public ItemStreamReader<AlfrescoNode> reindexByIdItemReader(AlfrescoMetadataRepository metadataRepository,
                                                                ObjectProvider<PageReadFailureListener> pageReadFailureListenerProvider) {
        validateIdBounds();

        log.info("Reindexing by ID bounds: {} (inclusive) - {} (exclusive)",
                reindexingProperties.getFromId(),
                reindexingProperties.getToId());

        // Reads nodes from fromId inclusive up to toId exclusive in pages of pageSize;
        // getIfAvailable passes null when no PageReadFailureListener bean is defined.
        return AlfrescoPagingItemReaderBuilder.forReadingById(reindexingProperties.getFromId(),
                        reindexingProperties.getToId())
                .name("reindexingByIdReader")
                .metadataRepository(metadataRepository)
                .pageSize(reindexingProperties.getPageSize())
                .pageReadFailureListener(pageReadFailureListenerProvider.getIfAvailable())
                .build();
    }

    /**
     * Throws IllegalArgumentException when fromId is negative or toId is not above fromId:
     * fromId=100, toId=100 fails because the exclusive upper bound leaves no IDs, while fromId=0,
     * toId=1 passes and covers ID 0 alone.
     */
    private void validateIdBounds() {
        // Bounds are only checked when running the reindexByIds job on a non-partition node.
        if (!JOB_NAME.equals(reindexingProperties.getJobName()) || reindexingProperties.isPartitionNode()) {
            return;
        }

        long fromId = reindexingProperties.getFromId();
        long toId = reindexingProperties.getToId();

        if (fromId < 0 || toId <= fromId) {
            throw new IllegalArgumentException(String.format(
                    "Job '%s' requires 0 <= alfresco.reindex.fromId < alfresco.reindex.toId (toId is exclusive) but was fromId=%d, toId=%d",
                    JOB_NAME,
                    fromId,
                    toId));
        }
    }
}
