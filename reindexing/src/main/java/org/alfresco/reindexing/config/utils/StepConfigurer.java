/*
 * Applies the retry, skip and multithreading settings from ElasticsearchReindexProperties to a
 * chunk-oriented step builder, logging each decision with the step name. Both public entry points
 * configure retry first, then skip where requested, then the task executor, all on the same
 * builder. Retry and skip each switch the builder to fault-tolerant mode, and each leaves the step
 * unchanged when it is disabled. attachChunkListeners is separate and registers every chunk
 * listener the provider supplies.
 */
package org.alfresco.reindexing.config.utils;

import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.config.UnresolvedNamespaceAction;
import org.alfresco.reindexing.processors.UnresolvedNamespaceException;
import org.alfresco.reindexing.retry.LoggingRetryListener;
import org.springframework.batch.core.listener.ChunkListener;
import org.springframework.batch.core.listener.SkipListener;
import org.springframework.batch.core.step.builder.ChunkOrientedStepBuilder;
import org.springframework.batch.core.step.skip.LimitCheckingItemSkipPolicy;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.BackOff;

@Slf4j
@UtilityClass
public final class StepConfigurer {

    /**
     * Same as the skip variant except that configureSkip is not called, so no skip policy or skip
     * listeners are added here.
     */
    public static void withRetryingAndMultithreadSettings(ChunkOrientedStepBuilder<?, ?> stepBuilder, String stepName,
            ElasticsearchReindexProperties reindexingProperties, BackOff backOff,
            ThreadPoolTaskExecutor reindexTaskExecutor, ReindexingMetrics reindexingMetrics) {

        configureRetry(stepBuilder, stepName, reindexingProperties, backOff, reindexingMetrics);
        configureMultithreading(stepBuilder, stepName, reindexingProperties, reindexTaskExecutor);
    }

    public static void withRetrySkipAndMultithreadSettings(ChunkOrientedStepBuilder<?, ?> stepBuilder, String stepName,
            ElasticsearchReindexProperties reindexingProperties, BackOff backOff,
            ThreadPoolTaskExecutor reindexTaskExecutor, ReindexingMetrics reindexingMetrics,
            ObjectProvider<SkipListener<?, ?>> skipListenerProvider) {

        configureRetry(stepBuilder, stepName, reindexingProperties, backOff, reindexingMetrics);
        configureSkip(stepBuilder, stepName, reindexingProperties, skipListenerProvider);
        configureMultithreading(stepBuilder, stepName, reindexingProperties, reindexTaskExecutor);
    }

    private static void configureRetry(ChunkOrientedStepBuilder<?, ?> stepBuilder, String stepName,
            ElasticsearchReindexProperties reindexingProperties, BackOff backOff, ReindexingMetrics reindexingMetrics) {

        // When retry is enabled, any Exception is retried with the given back-off through a
        // listener built from the step name and metrics. UnresolvedNamespaceException is excluded
        // by the policy, so it is never retried.
        if (reindexingProperties.isRetryingEnabled()) {
            log.info("[{}] Retry is enabled with: {}", stepName, backOff);
            stepBuilder.faultTolerant()
                    .retryListener(new LoggingRetryListener(stepName, reindexingMetrics))
                    .retryPolicy(RetryPolicy.builder()
                        .backOff(backOff)
                        .excludes(UnresolvedNamespaceException.class)
                        .build())
                    .retry(Exception.class);
        } else {
            log.info("[{}] Retry is disabled for this step", stepName);
        }
    }

    public static void attachChunkListeners(ChunkOrientedStepBuilder<?, ?> stepBuilder, String stepName,
            ObjectProvider<ChunkListener<?, ?>> chunkListenerProvider) {
        // orderedStream yields the available listener beans sorted by their declared order; if
        // there are none, nothing is attached.
        chunkListenerProvider.orderedStream()
            .forEach(listener -> {
                log.info("[{}] Chunk listener attached: {}", stepName, listener.getClass().getName());
                stepBuilder.listener(listener);
            });
    }

    private static void configureSkip(ChunkOrientedStepBuilder<?, ?> stepBuilder, String stepName,
            ElasticsearchReindexProperties reindexingProperties, ObjectProvider<SkipListener<?, ?>> skipListenerProvider) {

        final int skipLimit = reindexingProperties.getSkipLimit();
        // A limit of zero or below turns skipping off entirely, including skip listener
        // registration, because the method returns before that loop.
        if (skipLimit <= 0) {
            log.info("[{}] Skip is disabled for this step (skipLimit={})", stepName, skipLimit);
            return;
        }

        log.info("[{}] Skip is enabled with skipLimit={}", stepName, skipLimit);
        // With STOP, the map marks UnresolvedNamespaceException as not skippable and any other
        // Exception as skippable up to skipLimit. LimitCheckingItemSkipPolicy matches the most
        // specific class, so a namespace failure is not skipped.
        if (reindexingProperties.getOnUnresolvedNamespace() == UnresolvedNamespaceAction.STOP) {
            log.info("[{}] An unresolved namespace will not be skipped (onUnresolvedNamespace=stop)", stepName);
            stepBuilder.faultTolerant()
                .skipPolicy(new LimitCheckingItemSkipPolicy(skipLimit, Map.of(
                        UnresolvedNamespaceException.class, false,
                        Exception.class, true
                    )));

        } else {
            // Otherwise any Exception, an unresolved namespace included, may be skipped until
            // skipLimit is reached.
            stepBuilder.faultTolerant()
                    .skip(Exception.class)
                    .skipLimit(skipLimit);
        }

        // Skip listeners are attached only when skipping is enabled, after the skip policy is set;
        // the raw cast bridges the provider's wildcard listener type.
        skipListenerProvider.orderedStream()
            .forEach(listener -> {
                log.info("[{}] Skip listener attached: {}", stepName, listener.getClass().getName());
                stepBuilder.skipListener((SkipListener) listener);
            });
    }

    private static void configureMultithreading(ChunkOrientedStepBuilder<?, ?> stepBuilder, String stepName,
            ElasticsearchReindexProperties reindexingProperties, ThreadPoolTaskExecutor reindexTaskExecutor) {

        // When multithreading is enabled, chunks run on the supplied executor. The logged
        // concurrentProcessors value is read from the properties, not from the executor itself.
        if (reindexingProperties.isMultithreadedStepEnabled()) {
            log.info("[{}] Multithreading is enabled. Task executor configured with concurrentProcessors: {}",
                    stepName, reindexingProperties.getConcurrentProcessors());
            stepBuilder.taskExecutor(reindexTaskExecutor);
        } else {
            log.info("[{}] Multithreading is disabled for this step", stepName);
        }
    }
}
