package org.alfresco.reindexing.retry;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.metrics.ReindexingMetrics;
import org.springframework.core.retry.RetryListener;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryState;
import org.springframework.core.retry.Retryable;

/**
 * Logs every retry attempt with the failure that caused it and counts it in the reindexing metrics.
 */
@Slf4j
public class LoggingRetryListener implements RetryListener {

    private final String stepName;
    private final ReindexingMetrics reindexingMetrics;

    /**
     * The step name only labels the log lines; it is null for retries outside a step, such as the
     * metadata repository proxy.
     */
    public LoggingRetryListener(String stepName, ReindexingMetrics reindexingMetrics) {
        this.stepName = stepName;
        this.reindexingMetrics = reindexingMetrics;
    }

    @Override
    public void beforeRetry(RetryPolicy retryPolicy, Retryable<?> retryable, RetryState retryState) {
        // The last exception may be null; it is then logged as null rather than dereferenced.
        Throwable lastException = retryState.getLastException();
        log.warn("[{}] Retry #{} of {} after: {}", stepName, retryState.getRetryCount(), retryable.getName(),
                lastException == null ? null : lastException.toString());
        // Counted once per retry attempt, not once per failing call.
        reindexingMetrics.reindexRetry();
    }
}
