/*
 * Applies shared fault-tolerance and threading settings to a Spring Batch chunk-oriented step
 * builder, based on reindexing properties. Both public entry points change the same builder in
 * place: retry first, then skip (only in the second entry point), then the task executor. Chunk
 * listeners are attached separately through attachChunkListeners, which callers must invoke
 * themselves. Each decision is logged with the step name in brackets.
 */
package org.alfresco.reindexing.config.utils;

import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ReindexingCoreProperties;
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
public class StepConfigurer {

    /**
     * Retry and multithreading only; no skip policy is configured here, so an item that still
     * fails after retries is not skipped.
     */
    public static void withRetryingAndMultithreadSettings(
            ChunkOrientedStepBuilder<?, ?> stepBuilder,
            String stepName,
            ReindexingCoreProperties reindexingProperties,
            BackOff backOff,
            ThreadPoolTaskExecutor reindexTaskExecutor,
            ReindexingMetrics reindexingMetrics) {

        configureRetry(stepBuilder, stepName, reindexingProperties, backOff, reindexingMetrics);
        configureMultithreading(stepBuilder, stepName, reindexingProperties, reindexTaskExecutor);
    }

    public static void withRetrySkipAndMultithreadSettings(
            ChunkOrientedStepBuilder<?, ?> stepBuilder,
            String stepName,
            ReindexingCoreProperties reindexingProperties,
            BackOff backOff,
            ThreadPoolTaskExecutor reindexTaskExecutor,
            ReindexingMetrics reindexingMetrics,
            ObjectProvider<SkipListener<?, ?>> skipListenerProvider) {

        configureRetry(stepBuilder, stepName, reindexingProperties, backOff, reindexingMetrics);
        configureSkip(stepBuilder, stepName, reindexingProperties, skipListenerProvider);
        configureMultithreading(stepBuilder, stepName, reindexingProperties, reindexTaskExecutor);
    }

    private static void configureRetry(
            ChunkOrientedStepBuilder<?, ?> stepBuilder,
            String stepName,
            ReindexingCoreProperties reindexingProperties,
            BackOff backOff,
            ReindexingMetrics reindexingMetrics) {

        // When retry is disabled the builder is not touched here, so faultTolerant() is reached
        // only if skip is configured.
        if (reindexingProperties.isRetryingEnabled()) {
            log.info("[{}] Retry is enabled with: {}", stepName, backOff);
            // Any Exception is retryable except UnresolvedNamespaceException, which the policy
            // excludes so it is never retried. The given BackOff paces the attempts, and
            // LoggingRetryListener receives the step name and metrics for retry events.
            stepBuilder
                    .faultTolerant()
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

    /**
     * Listeners are attached in the provider's ordered-stream order, so bean ordering decides
     * attachment order; an empty provider attaches nothing.
     */
    public static void attachChunkListeners(
            ChunkOrientedStepBuilder<?, ?> stepBuilder,
            String stepName,
            ObjectProvider<ChunkListener<?, ?>> chunkListenerProvider) {

        chunkListenerProvider.orderedStream().forEach(listener -> {
            log.info("[{}] Chunk listener attached: {}", stepName, listener.getClass().getName());
            // The raw cast bridges the wildcard generics of the provided listener to the builder's
            // typed listener method.
            stepBuilder.listener((ChunkListener) listener);
        });
    }

    private static void configureSkip(
            ChunkOrientedStepBuilder<?, ?> stepBuilder,
            String stepName,
            ReindexingCoreProperties reindexingProperties,
            ObjectProvider<SkipListener<?, ?>> skipListenerProvider) {

        int skipLimit = reindexingProperties.getSkipLimit();
        // A skipLimit of zero or below turns skipping off and also returns before any skip
        // listener is attached.
        if (skipLimit <= 0) {
            log.info("[{}] Skip is disabled for this step (skipLimit={})", stepName, skipLimit);
            return;
        }

        log.info("[{}] Skip is enabled with skipLimit={}", stepName, skipLimit);

        // With STOP, the map marks UnresolvedNamespaceException as not skippable and every other
        // Exception as skippable up to skipLimit.
        if (reindexingProperties.getOnUnresolvedNamespace() == UnresolvedNamespaceAction.STOP) {
            // Do not skip unresolved namespace.
            log.info("[{}] An unresolved namespace will not be skipped (onUnresolvedNamespace=stop)", stepName);
            stepBuilder
                    .faultTolerant()
                    .skipPolicy(new LimitCheckingItemSkipPolicy(
                            skipLimit,
                            Map.of(UnresolvedNamespaceException.class, false, Exception.class, true)));
        } else {
            // Here every Exception, including an unresolved namespace, is skippable; with
            // skipLimit=10, ten items can be skipped and the eleventh skippable failure ends the
            // step.
            stepBuilder.faultTolerant().skip(Exception.class).skipLimit(skipLimit);
        }

        // Skip listeners are attached only on this path, so they are never registered when
        // skipping is off.
        skipListenerProvider.orderedStream().forEach(listener -> {
            log.info("[{}] Skip listener attached: {}", stepName, listener.getClass().getName());
            stepBuilder.skipListener((SkipListener) listener);
        });
    }

    private static void configureMultithreading(
            ChunkOrientedStepBuilder<?, ?> stepBuilder,
            String stepName,
            ReindexingCoreProperties reindexingProperties,
            ThreadPoolTaskExecutor reindexTaskExecutor) {

        // getConcurrentProcessors is only logged here; this method does not apply it to the
        // executor.
        if (reindexingProperties.isMultithreadedStepEnabled()) {
            log.info(
                    "[{}] Multithreading is enabled. Task executor configured with concurrentProcessors: {}",
                    stepName,
                    reindexingProperties.getConcurrentProcessors());
            stepBuilder.taskExecutor(reindexTaskExecutor);
        } else {
            log.info("[{}] Multithreading is disabled for this step", stepName);
        }
    }
}
