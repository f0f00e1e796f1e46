/*
 * Defines the reindexByDate job for workers and single nodes. A schema validation step inherited
 * from the parent class runs first. A chunk-oriented step then reads Alfresco nodes within a time
 * window, processes them into EventAttributes and passes them to the shared writer. The reader is
 * step-scoped, so it is created for each step execution with that run's job parameters. fromTime
 * and toTime in epoch milliseconds override the configured bounds, and both are checked before any
 * paging starts. StepConfigurer adds chunk listeners, retry, skip and multithreading after the
 * basic builder is set up.
 */
package org.alfresco.reindexing.config;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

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
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.parameters.RunIdIncrementer;
import org.springframework.batch.core.listener.ChunkListener;
import org.springframework.batch.core.listener.SkipListener;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.builder.ChunkOrientedStepBuilder;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemReader;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Elasticsearch Reindexing by node LocalDateTime range job configuration.
 */
@Slf4j
@Configuration
@EnableConfigurationProperties(ElasticsearchProperties.class)
@IsWorkerOrSingleNode
public class ElasticsearchReindexByDateJobConfig extends ElasticsearchReindexValidateDbStepConfig {

    /**
     * One name is shared by the step builder and both StepConfigurer calls, so the listeners and
     * settings they attach refer to the same step.
     */
    public static final String REINDEX_BY_DATE_STEP_NAME = "reindexByDateStep";

    public ElasticsearchReindexByDateJobConfig(ElasticsearchReindexProperties reindexingProperties) {
        super(reindexingProperties);
    }

    @Bean
    public Job reindexByDateJob(JobExitStatusAggregatorListener jobExitStatusAggregatorListener,
                                JobLifecycleListener jobLifecycleListener,
                                JobRepository jobRepository,
                                Step validateDbSchemaStep,
                                Step reindexByDateStep) {
        // RunIdIncrementer gives every startNextInstance call a new run id, so the job can be
        // relaunched as a new instance. The flow runs the reindex step only after validation
        // completes successfully.
        return new JobBuilder("reindexByDate", jobRepository)
                .incrementer(new RunIdIncrementer())
                .listener(jobExitStatusAggregatorListener)
                .listener(jobLifecycleListener)
                .flow(validateDbSchemaStep)
                .next(reindexByDateStep)
                .end()
                .build();
    }

    @Bean
    public Step reindexByDateStep(JobRepository jobRepository,
                                  ItemReader<AlfrescoNode> reindexByDateItemReader,
                                  ItemWriter writer,
                                  ItemProcessor<AlfrescoNode, EventAttributes> processors,
                                  ThreadPoolTaskExecutor reindexTaskExecutor,
                                  ExponentialBackOff exponentialBackOff,
                                  StepLifecycleListener stepLifecycleListener,
                                  ReindexMetricsStepListener reindexMetricsStepListener,
                                  ReadCountingListener readCountingListener,
                                  FilterCountingListener filterCountingListener,
                                  WriteMetricsFlushListener writeMetricsFlushListener,
                                  ReindexingMetrics reindexingMetrics,
                                  ObjectProvider<SkipListener<?, ?>> skipListenerProvider,
                                  ObjectProvider<ChunkListener<?, ?>> chunkListenerProvider) {
        // Chunk size is the configured batch size: items are read and processed one at a time and
        // handed to the writer in groups of that size. This is independent of the reader's page
        // size.
        ChunkOrientedStepBuilder<AlfrescoNode, EventAttributes> stepBuilder = new ChunkOrientedStepBuilder<AlfrescoNode, EventAttributes>(REINDEX_BY_DATE_STEP_NAME, jobRepository, reindexingProperties.getBatchSize())
                .listener(stepLifecycleListener)
                .listener(reindexMetricsStepListener)
                .listener(readCountingListener)
                .listener(filterCountingListener)
                .listener(writeMetricsFlushListener)
                .reader(reindexByDateItemReader)
                .processor(processors)
                .writer(writer);

        // Chunk listeners are attached before the retry, skip and thread settings, which are
        // applied last to the same builder before build.
        StepConfigurer.attachChunkListeners(stepBuilder, REINDEX_BY_DATE_STEP_NAME, chunkListenerProvider);
        StepConfigurer.withRetrySkipAndMultithreadSettings(stepBuilder, REINDEX_BY_DATE_STEP_NAME, reindexingProperties, exponentialBackOff, reindexTaskExecutor, reindexingMetrics, skipListenerProvider);
        return stepBuilder.build();
    }

    @Bean(name = "reindexByDateItemReader")
    @StepScope
    public ItemStreamReader<AlfrescoNode> reindexByDateItemReader(
        AlfrescoMetadataRepository metadataRepository,
        ObjectProvider<PageReadFailureListener> pageReadFailureListenerProvider,
        @Value("#{jobParameters['fromTime']}") Long fromTimeEpochMs,
        @Value("#{jobParameters['toTime']}") Long toTimeEpochMs) {

        LocalDateTime from;
        LocalDateTime to;
        // Both job parameters must be present to be used. If only one is passed, both bounds fall
        // back to the configured properties and the lone parameter is ignored.
        if (fromTimeEpochMs != null && toTimeEpochMs != null) {
            // Epoch milliseconds are converted at UTC, so the same parameter value gives the same
            // LocalDateTime whatever the JVM's default time zone is.
            from = LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTimeEpochMs), ZoneOffset.UTC);
            to = LocalDateTime.ofInstant(Instant.ofEpochMilli(toTimeEpochMs), ZoneOffset.UTC);
        } else {
            from = reindexingProperties.getFromTime();
            to = reindexingProperties.getToTime();
        }
        // Validation runs when the step-scoped reader is created, so bad bounds fail the step
        // before the repository is queried.
        validateTimeBounds(from, to);
        log.info("Reindexing by date bounds: {} - {}", from, to);

        return AlfrescoPagingItemReaderBuilder.forTimestampRange(from, to)
                                              .name("reindexingByDateReader")
                                              .metadataRepository(metadataRepository)
                                              .pageSize(reindexingProperties.getPageSize())
                                              .pageReadFailureListener(pageReadFailureListenerProvider.getIfAvailable())
                                              .build();
    }

    /**
     * Rejects a missing bound, and rejects a from that is not strictly before to. Equal bounds
     * fail as well, so the window passed to the reader is never empty or inverted.
     */
    static void validateTimeBounds(LocalDateTime from, LocalDateTime to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException(String.format(
                "Job 'reindexByDate' requires both alfresco.reindex.fromTime and alfresco.reindex.toTime (format yyyyMMddHHmm) but was fromTime=%s, toTime=%s",
                from, to));
        }
        if (!from.isBefore(to)) {
            throw new IllegalArgumentException(String.format(
                "Job 'reindexByDate' requires alfresco.reindex.fromTime to be before alfresco.reindex.toTime but was fromTime=%s, toTime=%s",
                from, to));
        }
    }
}
